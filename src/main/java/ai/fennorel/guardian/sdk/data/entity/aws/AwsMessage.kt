/*
 * Every field defaults to null, so callers may set any subset.
 */
package ai.fennorel.guardian.sdk.data.entity.aws

data class AwsMessage(
    val action: String? = null,
    val recipientClientId: String? = null,
    val senderClientId: String? = null,
    val messagePayload: String? = null
)
