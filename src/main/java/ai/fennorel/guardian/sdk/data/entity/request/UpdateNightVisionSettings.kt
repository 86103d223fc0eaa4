/*
 * Request body carrying the night vision mode as an optional string.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateNightVisionSettings(
    @SerializedName("mode")
    val mode: String? = null
)
