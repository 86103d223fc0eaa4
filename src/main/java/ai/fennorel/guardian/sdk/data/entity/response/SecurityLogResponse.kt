/*
 * One page of security logs read from items, plus a next_page string and total_count, a page shape
 * that PaginatedResponse lacks.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.SecurityLog
import com.google.gson.annotations.SerializedName

data class SecurityLogResponse(
    @SerializedName(value = "items")
    val logs: List<SecurityLog>,
    @SerializedName(value = "next_page")
    val nextPage: String,
    @SerializedName(value = "total_count")
    val totalCount: Int
)
