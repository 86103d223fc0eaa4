/*
 * Gson-mapped SMS log entry: delivery status, a Long time and an optional user.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SmsLog @JvmOverloads constructor(
    @SerializedName("delivery_status")
    val deliveryStatus: String,
    val time: Long,
    val user: SecurityUser? = null
)
