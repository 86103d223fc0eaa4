/*
 * Holds a security profile as read from JSON by Gson, where each @SerializedName maps a snake_case
 * key onto a camelCase property. The timezone, status and active properties carry no annotation,
 * so under Gson's default naming they match keys spelled exactly like the property.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.RespondingParties
import ai.fennorel.guardian.sdk.data.entity.SecurityAddress
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import com.google.gson.annotations.SerializedName

data class SecurityProfileResponse @JvmOverloads constructor(
    @SerializedName("address") val address: SecurityAddress,
    val timezone: String? = null,
    @SerializedName("license_expiration_date") val licenseExpirationDate: String,
    @SerializedName("license_number") val licenseNumber:String,
    @SerializedName("phone_number") val phoneNumber: SecurityPhoneNumber,
    @SerializedName("setup_step") val setupStep: String,
    @SerializedName("cops_id") val copsId: String,
    @SerializedName("space_id") val spaceId: String,
    @SerializedName("test_mode") val testMode: Boolean,
    @SerializedName("dismissal_window") val dismissalWindow: Int,
    @SerializedName("exit_delay") val exitDelay: Int,
    @SerializedName("device_list") val deviceList: List<SecurityDevice>,
    @SerializedName("completed_steps") val completedSteps: List<String>? = null,
    @SerializedName("responding_parties") val respondingParties: List<RespondingParties>? = null,
    val status: String,
    val active: String
)
