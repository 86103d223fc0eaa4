package ai.fennorel.guardian.sdk.data.entity

/**
 * A device shared with a space user.
 */
data class InviteDevice(
    val id: String,
    val name: String? = null
)
