/*
 * Gson maps this user-update body to JSON, with phone and accountSettings serialized under the
 * snake_case names in their annotations.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.Name
import ai.fennorel.guardian.sdk.data.entity.PhoneNumber
import com.google.gson.annotations.SerializedName

data class UpdateUserRequest @JvmOverloads constructor(
    var name: Name? = null,
    var email: String? = null,
    var country: String? = null,
    @SerializedName("phone_number") var phone: PhoneNumber? = null,
    var password: String? = null,
    @SerializedName("account_settings") var accountSettings: UpdateAccountSettings? = null,
    var language: String? = null
)
