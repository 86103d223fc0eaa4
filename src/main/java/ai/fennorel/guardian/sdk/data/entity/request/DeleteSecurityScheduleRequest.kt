package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

/**
 * Model request for deleting specific schedules with their IDs.
 */
data class DeleteSecurityScheduleRequest(
    @SerializedName("schedule_ids")
    val scheduleIds: List<String>
)
