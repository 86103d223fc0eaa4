/*
 * Pairs a username and password for the NVR as required strings.
 */
package ai.fennorel.guardian.sdk.data.entity

data class NvrCredentials(
    val username: String,
    val password: String
)
