/*
 * Request body carrying the credentials and language for a new user.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class CreateUserRequest(
    var email: String,
    var language: String,
    var password: String
)
