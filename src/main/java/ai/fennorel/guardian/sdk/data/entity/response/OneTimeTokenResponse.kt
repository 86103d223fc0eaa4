/*
 * Holds a one-time token and a web URL, read from the one_time_token and web_url keys.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class OneTimeTokenResponse(
    @SerializedName(value = "one_time_token")
    val oneTimeToken: String,
    @SerializedName(value = "web_url")
    val webUrl: String,
)
