package ai.fennorel.guardian.sdk.data.entity

/**
 * A device bound to a subscription.
 */
data class BoundedDevice(
    val id: String,
    val name: String? = null
)
