/*
 * Describes one listing item as Gson parses it, with snake_case JSON keys mapped to Kotlin
 * properties.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AmazonListingItem @JvmOverloads constructor(
    @SerializedName("actual_price") val actualPrice: Float,
    val category: String,
    @SerializedName("currency_symbol") val currencySymbol: String,
    val description: String,
    @SerializedName("listing_url") val listingUrl: String,
    val name: String,
    val rating: Float,
    val thumbnail: String,
    @SerializedName("offer_price") val offerPrice: Float? = null
)
