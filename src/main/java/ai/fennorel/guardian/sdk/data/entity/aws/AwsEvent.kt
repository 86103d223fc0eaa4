/*
 * Immutable event holding a sender client id, message type and payload string.
 */
package ai.fennorel.guardian.sdk.data.entity.aws

internal data class AwsEvent(
    val senderClientId: String,
    val messageType: String,
    val messagePayload: String
)
