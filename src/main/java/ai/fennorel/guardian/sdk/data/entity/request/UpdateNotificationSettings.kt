/*
 * Request body with one optional flag that mutes or unmutes notifications.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateNotificationSettings(
    @SerializedName("mute")
    val mute: Boolean? = null
)
