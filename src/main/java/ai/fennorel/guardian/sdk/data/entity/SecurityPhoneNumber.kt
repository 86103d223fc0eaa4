/*
 * Holds a mutable phone number as code and value. Java callers may omit otp, which defaults to
 * null.
 */
package ai.fennorel.guardian.sdk.data.entity

data class SecurityPhoneNumber @JvmOverloads constructor(
    var code: String,
    var value: String,
    var otp: String? = null
)
