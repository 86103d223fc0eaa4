/*
 * Response model carrying one message string from the server.
 */
package ai.fennorel.guardian.sdk.data.entity.response

data class BindDeviceResponse(
    val message: String
)
