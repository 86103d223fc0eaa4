/*
 * Carries a region, an access key pair with its session token and a list of channel entries read
 * from a response.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.ChannelInfo
import com.google.gson.annotations.SerializedName

data class StreamingCredentialsResponse(
    val region: String,
    @SerializedName("access_key_id")
    val accessKeyId: String,
    @SerializedName("secret_access_key")
    val secretAccessKey: String,
    @SerializedName("session_token")
    val sessionToken: String,
    @SerializedName("channel_info")
    val channelInfos: List<ChannelInfo>
)
