/*
 * Carries a status flag and an optional alarm; Java callers may pass only status.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.Alarm

data class SecurityLiveAlarmResponse @JvmOverloads constructor(
    val alarm: Alarm? = null,
    val status: Boolean
)
