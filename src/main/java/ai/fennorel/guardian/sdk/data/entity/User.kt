/*
 * Holds a user profile for Gson, mapping the snake_case JSON keys to camelCase properties.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class User @JvmOverloads constructor(
    val id: String,
    val name: Name,
    val email: String,
    val country: String,
    @SerializedName("phone_number") val phone: PhoneNumber,
    @SerializedName("email_verified") val emailVerified: Boolean? = null,
    @SerializedName("account_settings") val accountSettings: AccountSettings,
    val language: String? = null,
    @SerializedName("additional_info") val additionalInfo: AdditionalInfo? = null,
)
