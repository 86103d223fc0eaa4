/*
 * Gson body for a space invite: email and device ids are required, while the security flag and
 * role default to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class SpaceInviteRequest @JvmOverloads constructor(
    @SerializedName("invitee_email") var inviteeEmail: String,
    @SerializedName("device_ids") var deviceIds: List<String>,
    @SerializedName("is_security") var isSecurity: Boolean? = null,
    var role: String? = null,
)
