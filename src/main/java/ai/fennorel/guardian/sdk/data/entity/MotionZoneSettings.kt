/*
 * Gson-mapped list of motion zones plus a type, defaulting to an empty list and "Block".
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class MotionZoneSettings(
    @SerializedName("zones") val zones: List<Zones> = emptyList(),
    @SerializedName("type") val type: String = "Block",
)
