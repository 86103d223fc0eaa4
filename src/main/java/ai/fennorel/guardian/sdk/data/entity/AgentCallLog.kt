/*
 * Gson-mapped payload grouping agent call log records under one incident and alarm.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AgentCallLog (
    @SerializedName("incident_id") val incidentId: String,
    @SerializedName("alarm_id") val alarmId: String,
    @SerializedName("agent_call_logs") val agentCallLogs: List<AgentLogRecord>
)
