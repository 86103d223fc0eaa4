/*
 * Gson model of a motion zone setting: a list of zones plus a type defaulting to "Block".
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class MotionZoneSetting(
    @SerializedName("zones")
    val zones: List<Zone> = emptyList(),

    @SerializedName("type")
    val type: String = "Block"
)
