/*
 * Indexes a property's labels by enum key; null labels give an empty map.
 */
@file:JvmName("AttributePropertyKt")

package ai.fennorel.guardian.sdk.data.entity.cluster

internal val AttributeProperty.labelsMap: Map<String, DisplayLabel>
    get() = labels?.associateBy { it.enum } ?: emptyMap()
