/*
 * Wraps the list of Timelapse items read from the timelapses key.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.Timelapse

data class TimelapseResponse(val timelapses: List<Timelapse>)
