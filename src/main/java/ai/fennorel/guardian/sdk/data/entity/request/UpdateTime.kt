/*
 * Hour and minute of a time; both default to 0 but may be set to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class UpdateTime(
    val hour: Int? = 0,
    val minute: Int? = 0
)
