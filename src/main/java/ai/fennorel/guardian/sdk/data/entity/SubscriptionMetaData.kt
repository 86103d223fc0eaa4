/*
 * Holds one subscription's metadata parsed by Gson, with SerializedName mapping snake_case JSON
 * keys to fields; only subscriptionType is nullable, defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SubscriptionMetaData(
    val id: String,
    @SerializedName("sku_id") val skuId: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("sku_name") val skuName : String,
    @SerializedName("subscription_type")val subscriptionType : String? =null,
    @SerializedName("devices") val devices: List<String>,
    @SerializedName("supported_features") val supportedFeatures: List<SupportedFeatures>,

    )
