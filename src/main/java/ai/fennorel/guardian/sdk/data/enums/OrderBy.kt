/*
 * Sort instruction pairing a field name with a direction, defaulting to Direction.ASC.
 */
package ai.fennorel.guardian.sdk.data.enums

data class OrderBy(
    val field: String,
    val direction: Direction = Direction.ASC
)
