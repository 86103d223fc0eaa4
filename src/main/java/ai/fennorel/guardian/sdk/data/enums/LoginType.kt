/*
 * Login methods, with UNKNOWN declared first, so its ordinal is 0.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class LoginType {
    UNKNOWN,
    EMAIL,
    GOOGLE,
    APPLE,
}
