/*
 * Request body with optional start and end times for the event schedule, each an hour and minute.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateEventSchedulingSettings(
    @SerializedName("end_time")
    val endTime: UpdateTime? = null,
    @SerializedName("start_time")
    val startTime: UpdateTime? = null
)
