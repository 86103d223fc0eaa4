/*
 * Gson-mapped night vision mode string, defaulting to "Auto" when no argument is given.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class NightVisionSettings(
    @SerializedName("mode") val mode: String = "Auto"
)
