/*
 * Holds a postal address: city, country and state are required, and the other fields may be null,
 * with snake_case JSON names mapped by annotation.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SecurityAddress @JvmOverloads constructor(
    val city: String,
    val country: String,
    val state: String,
    val street: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val township: String? = null,
    @SerializedName(value = "cross_street") val crossStreet: String? = null,
    @SerializedName(value = "line_one") val lineOne: String? = null,
    @SerializedName(value = "zip_code") val zipCode: String? = null
)
