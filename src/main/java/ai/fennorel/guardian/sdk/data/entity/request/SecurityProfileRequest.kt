/*
 * Holds security-profile settings for Gson serialization; every field is nullable and defaults to
 * null, so a caller fills in only the values it sets.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.SecurityAddress
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import com.google.gson.annotations.SerializedName

data class SecurityProfileRequest @JvmOverloads constructor(
    var address: SecurityAddress? = null,
    var timezone: String? = null,
    @SerializedName("phone_number") var phoneNumber: SecurityPhoneNumber? = null,
    @SerializedName("setup_step") var setupStep: String? = null,
    @SerializedName("safeword") var safeWord: String? = null,
    @SerializedName("dismissal_window") var dismissalWindow: Int? = null,
    @SerializedName("exit_delay") var exitDelay: Int? = null,
    @SerializedName("license_expiration_date") var licenseExpirationDate: String? = null,
    @SerializedName("license_number") var licenseNumber: String? = null,
)
