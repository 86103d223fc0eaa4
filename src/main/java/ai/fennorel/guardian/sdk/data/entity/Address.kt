/*
 * Postal address model for Gson; only postalCode needs an explicit mapping, to the postal_code
 * key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Address(
    val city: String,
    val country: String,
    @SerializedName("postal_code") val postalCode: String,
    val state: String,
    val street: String,
)
