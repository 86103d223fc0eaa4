/*
 * Name, code and value body; otp is optional, defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class NvrRespondingPartiesRequest(
    var name: String,
    var code: String,
    var value: String,
    var otp: String? = null
)
