/*
 * Stores the start and end of one playback event as two Long values.
 */
package ai.fennorel.guardian.sdk.data.entity

data class PlaybackEvent(
    val start: Long,
    val end: Long
)
