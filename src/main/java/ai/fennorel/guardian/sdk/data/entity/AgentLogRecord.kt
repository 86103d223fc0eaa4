/*
 * One agent call log entry with a timestamp, result text and optional user.
 */
package ai.fennorel.guardian.sdk.data.entity

data class AgentLogRecord @JvmOverloads constructor (
    val time: Long,
    val result: String,
    val user: SecurityUser? = null
)
