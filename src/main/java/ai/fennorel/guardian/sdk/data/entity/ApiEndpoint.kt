/*
 * Pairs a name with an endpoint string as one immutable value.
 */
package ai.fennorel.guardian.sdk.data.entity

data class ApiEndpoint(
    val name: String,
    val endpoint: String
)
