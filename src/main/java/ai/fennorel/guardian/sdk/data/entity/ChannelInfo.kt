/*
 * Describes a device's channel by its ARN, a list of endpoints and a list of ICE configurations,
 * each read from a snake_case JSON name.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class ChannelInfo(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("channel_arn")
    val channelArn: String,
    @SerializedName("endpoints")
    val endpoints: List<Endpoint>,
    @SerializedName("ice_config")
    val iceConfig: List<IceConfig>
)
