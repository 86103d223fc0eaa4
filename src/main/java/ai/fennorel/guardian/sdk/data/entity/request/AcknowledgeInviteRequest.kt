/*
 * Request body holding an action string and an optional phone number, which Java callers may omit.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber

import com.google.gson.annotations.SerializedName

data class AcknowledgeInviteRequest @JvmOverloads constructor(
    var action: String,
    @SerializedName("phone_number")
    var phoneNumber: SecurityPhoneNumber? = null
)
