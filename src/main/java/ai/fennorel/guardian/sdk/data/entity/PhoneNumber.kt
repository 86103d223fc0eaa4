/*
 * Holds a phone code and value plus an otp that defaults to null; @JvmOverloads gives Java callers
 * a two-argument constructor.
 */
package ai.fennorel.guardian.sdk.data.entity

data class PhoneNumber @JvmOverloads constructor(
    val code: String,
    val value: String,
    val otp: String? = null
)
