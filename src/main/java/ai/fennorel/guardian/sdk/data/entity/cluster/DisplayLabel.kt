/*
 * Label entry keyed by its enum string; the label text may be null.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

data class DisplayLabel(
    val enum: String,
    val label: String?,
)
