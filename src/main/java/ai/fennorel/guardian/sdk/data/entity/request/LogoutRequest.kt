/*
 * Request body holding one token, serialized by Gson under key token.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class LogoutRequest(
    @SerializedName("token") var token: String
)
