/*
 * One timestamped dispatch result, optionally naming the authority involved.
 */
package ai.fennorel.guardian.sdk.data.entity

/**
 * JvmOverloads lets Java callers omit authority, leaving it null.
 */
data class DispatchLogRecord @JvmOverloads constructor(
    val time: Long,
    val result: String,
    val authority: Authority? = null
)
