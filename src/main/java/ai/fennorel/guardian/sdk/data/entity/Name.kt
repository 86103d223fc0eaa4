/*
 * Holds a first and last name as two required, non-null strings.
 */
package ai.fennorel.guardian.sdk.data.entity

data class Name(
    val first: String,
    val last: String
)
