/*
 * Describes one subscription as Gson maps it from snake_case JSON: its plan and SKU, status,
 * billing amounts and dates, bound devices and supported features. Only the four date fields and
 * nextBillAmount are nullable with null defaults, so every other field must be passed.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Subscription @JvmOverloads constructor(
    val currency: String,
    val id: String,
    val devices: List<BoundedDevice>,
    @SerializedName("end_date")
    val endDate: Long?=null,
    @SerializedName("start_date")
    val startDate: Long?=null,
    @SerializedName("trial_start_date")
    val trialStartDate: Long?=null,
    @SerializedName("next_bill_amount")
    val nextBillAmount: Float?=null,
    @SerializedName("next_billing_date")
    val nextBillingDate: Long?=null,
    @SerializedName("paid_amount")
    val paidAmount: Float,
    @SerializedName("sku_id")
    val skuId: String,
    @SerializedName("sku_name")
    val skuName: String,
    @SerializedName("subscribe_status")
    val subscribeStatus: String,
    @SerializedName("subscription_cycle")
    val subscriptionCycle: Int,
    val trial: Boolean,
    @SerializedName("supported_features")
    val supportedFeatures: List<SupportedFeatures>,
    @SerializedName("subscription_type")
    val subscriptionType: String,
    @SerializedName("product_id")
    val productId: String
)
