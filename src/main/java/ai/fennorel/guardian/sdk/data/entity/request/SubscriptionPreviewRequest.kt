/*
 * Gson request body carrying only the SKU id, written under the key sku_id.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class SubscriptionPreviewRequest(
    @SerializedName("sku_id") var skuId: String
)
