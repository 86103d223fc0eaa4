/*
 * Generic page of results: items of any type T, plus the count read from total_count.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class PaginatedResponse<T>(
    val items: List<T>,
    @SerializedName(value = "total_count")
    val totalCount: Int
)
