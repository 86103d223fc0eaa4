/*
 * Pairs a device id with its state, both as non-null strings.
 */
package ai.fennorel.guardian.sdk.data.entity

data class SecurityDevice(
    val id: String,
    val state: String
)
