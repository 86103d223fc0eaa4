/*
 * Token and provider body; deviceId is sent under JSON key app_id.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class NotificationRegistrationRequest(
    var token: String,
    var provider: String,
    @SerializedName("app_id") var deviceId: String
)
