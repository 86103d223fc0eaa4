/*
 * Carries a device id, an expired flag and a status string; Gson maps device_id to deviceId.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class PairingStatusResponse(
    @SerializedName("device_id") val deviceId: String,
    val expired: Boolean,
    val status: String
)
