/*
 * Holds the original and current price as Int values with currency and country strings; Gson maps
 * original_price.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Price(
    @SerializedName("original_price") val originalPrice: Int,
    val price: Int,
    val currency: String,
    val country: String
)
