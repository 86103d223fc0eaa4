/*
 * One cluster attribute with its identifier, type string and value property.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

data class ClusterAttribute(
    val id: String,
    val type: String,
    val property: AttributeProperty,
)
