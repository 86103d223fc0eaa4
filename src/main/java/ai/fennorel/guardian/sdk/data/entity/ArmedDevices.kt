/*
 * Holds one device's id, name and arm status from JSON; lowBattery is read from the "reason" key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class ArmedDevices(
    val id: String,
    val name: String,
    @SerializedName("arm_status")
    val armStatus: String,
    @SerializedName("reason")
    val lowBattery: String
)
