/*
 * Reports total and available memory as Double values plus a status string; Gson reads them from
 * total_memory, memory_available and sd_status, the last renamed to status.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SDCard(
    @SerializedName("total_memory") val totalMemory: Double,
    @SerializedName("memory_available") val memoryAvailable: Double,
    @SerializedName("sd_status") val status: String
)
