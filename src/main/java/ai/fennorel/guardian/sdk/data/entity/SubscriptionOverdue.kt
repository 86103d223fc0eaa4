/*
 * Holds a subscription's id, status and product id, the last read from JSON key product_id.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SubscriptionOverdue(
    val id: String,
    val status: String,
    @SerializedName("product_id") val productId: String
)
