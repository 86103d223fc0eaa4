/*
 * Gson-mapped toggles for motion, animal, person and vehicle detection plus a cool-down level;
 * every toggle defaults to off and the cool-down level to "Low".
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventDetectionSettings(
    @SerializedName("motion") val motion: Boolean = false,
    @SerializedName("animal") val animal: Boolean = false,
    @SerializedName("person") val person: Boolean = false,
    @SerializedName("vehicle") val vehicle: Boolean = false,
    @SerializedName("cool_down") val coolDown: String = "Low"
)
