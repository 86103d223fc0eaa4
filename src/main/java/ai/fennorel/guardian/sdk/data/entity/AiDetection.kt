/*
 * Per-category detection flags, where null keeps an unset flag apart from false.
 */
package ai.fennorel.guardian.sdk.data.entity

data class AiDetection(
    val motion: Boolean? = null,
    val animal: Boolean? = null,
    val bird: Boolean? = null,
    val person: Boolean? = null,
    val vehicle: Boolean? = null
)
