/*
 * Gson-mapped start and end times for event scheduling; either may be null when unset.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventSchedulingSettings(
    @SerializedName("end_time") val endTime: Time? = null,
    @SerializedName("start_time") val startTime: Time? = null
)
