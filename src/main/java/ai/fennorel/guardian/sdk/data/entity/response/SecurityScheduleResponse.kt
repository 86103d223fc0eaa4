/*
 * Wraps a list of SecuritySchedule entries under the JSON key items.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule

data class SecurityScheduleResponse(
    val items: List<SecuritySchedule>
)
