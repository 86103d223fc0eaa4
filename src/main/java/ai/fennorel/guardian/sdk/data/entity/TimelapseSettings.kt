/*
 * Carries one flag saying whether timelapse is enabled.
 */
package ai.fennorel.guardian.sdk.data.entity

data class TimelapseSettings(
    val enabled: Boolean,
)
