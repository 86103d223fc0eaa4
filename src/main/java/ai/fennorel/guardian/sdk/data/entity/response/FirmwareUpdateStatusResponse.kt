/*
 * Carries a firmware update status string and an optional message that Java callers may omit.
 */
package ai.fennorel.guardian.sdk.data.entity.response

data class FirmwareUpdateStatusResponse @JvmOverloads constructor(
    val status: String,
    val message: String? = null
)
