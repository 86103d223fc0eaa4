/*
 * Wraps a single Boolean flag that Gson reads from the JSON field cvr_enabled.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SDCardSetting(
    @SerializedName("cvr_enabled") val cvrEnabled: Boolean
)
