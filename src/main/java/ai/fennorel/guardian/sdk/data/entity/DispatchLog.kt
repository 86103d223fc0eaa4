/*
 * Groups dispatch log records under one incident and alarm, deserialized by Gson from snake_case
 * keys.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class DispatchLog(
    @SerializedName("incident_id")
    val incidentId: String,
    @SerializedName("alarm_id")
    val alarmId: String,
    @SerializedName("dispatch_logs")
    val dispatchLogs: List<DispatchLogRecord>
)
