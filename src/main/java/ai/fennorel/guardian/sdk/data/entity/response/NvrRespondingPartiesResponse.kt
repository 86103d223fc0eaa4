/*
 * Carries a single success flag and no other result data.
 */
package ai.fennorel.guardian.sdk.data.entity.response

data class NvrRespondingPartiesResponse(
    val success: Boolean
)
