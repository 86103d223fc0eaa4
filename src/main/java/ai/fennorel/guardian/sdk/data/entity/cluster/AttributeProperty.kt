/*
 * Attribute value with integer min/max bounds and optional display labels.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

data class AttributeProperty(
    val value: Any,
    val labels: List<DisplayLabel>? = null,
    val max: Int,
    val min: Int,
)
