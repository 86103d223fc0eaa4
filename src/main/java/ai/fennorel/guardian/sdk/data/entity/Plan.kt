/*
 * Describes a plan by id, name, product id, subscription cycle and level, with its supported
 * features and a list of Price entries; Gson maps the snake_case JSON keys to these camelCase
 * fields.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Plan(
    val id: String,
    val name: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("subscription_cycle") val subscriptionCycle: Int,
    @SerializedName("supported_features") val supportedFeatures: List<SupportedFeatures>,
    val level: Int,
    val prices: List<Price>
)
