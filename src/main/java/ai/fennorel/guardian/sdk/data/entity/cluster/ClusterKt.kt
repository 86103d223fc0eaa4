/*
 * Read helpers over a cluster's attribute list; each call searches the list anew. The
 * activity-zone helpers look up fixed attribute ids and fall back to false or an empty list.
 */
@file:JvmName("ClusterKt")

package ai.fennorel.guardian.sdk.data.entity.cluster

import ai.fennorel.guardian.sdk.data.enums.cluster.ClusterAttributeTypes

internal val Cluster.attributesMap: Map<String, ClusterAttribute>
    get() = attributes.associateBy { it.id }

internal fun Cluster.isActivityZoneEnabled(): Boolean {
    return this.attributes.find {
        it.id == ClusterAttributeTypes.BlockActivityZoneEnabled.id
    }?.property?.value as? Boolean ?: false
}

// Zone values may arrive as numbers or numeric strings; anything unparsable is skipped.
internal fun Cluster.activityZones(): List<Int> {
    val attribute =
        this.attributes.find { it.id == ClusterAttributeTypes.BlockActivityZoneZones.id }
    // Example: Gson's Double 3.0 prints as "3.0" and gives 3, while "2.9" truncates to 2.
    return attribute?.property?.value?.let { value ->
        (value as? List<*>)?.mapNotNull { it.toString().toFloatOrNull()?.toInt() }
            ?: emptyList()
    } ?: emptyList()
}
