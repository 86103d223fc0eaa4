/*
 * Groups a username, password, URI list and ttl into one immutable value.
 */
package ai.fennorel.guardian.sdk.data.entity

data class IceConfig(
    val password: String,
    val ttl: Int,
    val uris: List<String>,
    val username: String
)
