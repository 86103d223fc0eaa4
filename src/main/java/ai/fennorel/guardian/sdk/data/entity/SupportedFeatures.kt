/*
 * Describes one supported feature; value and order are kept as strings, not numbers.
 */
package ai.fennorel.guardian.sdk.data.entity

data class SupportedFeatures(
    val id: String,
    val description: String,
    val value: String,
    val order: String
)
