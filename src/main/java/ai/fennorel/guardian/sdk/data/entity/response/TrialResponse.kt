/*
 * Holds a single boolean read from the trial key of a response.
 */
package ai.fennorel.guardian.sdk.data.entity.response

data class TrialResponse(val trial: Boolean)
