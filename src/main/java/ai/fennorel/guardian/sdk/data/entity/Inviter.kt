/*
 * Carries a name and an email, which Gson reads from JSON by field name.
 */
package ai.fennorel.guardian.sdk.data.entity

data class Inviter(
    val name: String,
    val email: String
)
