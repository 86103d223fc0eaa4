/*
 * Pairs a time zone code with its name, both non-null strings.
 */
package ai.fennorel.guardian.sdk.data.entity

data class TimeZone(
    val code: String,
    val name: String
)
