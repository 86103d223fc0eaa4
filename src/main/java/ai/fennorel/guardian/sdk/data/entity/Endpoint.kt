/*
 * Pairs an endpoint string with the protocol used to reach it.
 */
package ai.fennorel.guardian.sdk.data.entity

data class Endpoint(
    val endpoint: String,
    val protocol: String
)
