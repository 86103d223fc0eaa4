/*
 * Carries an error code and message, both as plain strings.
 */
package ai.fennorel.guardian.sdk.data.entity

data class ApiError(
    val code: String,
    val message: String
)
