/*
 * Named HTTP status codes, plus a range for success responses.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class HttpStatusCode(val code: Int) {
    OK(200),
    IM_USED(226),
    UNAUTHORIZED(401),
    INTERNAL_SERVER_ERROR(500),
    GATEWAY_TIMEOUT(504),
}

/**
 * Inclusive range, so 226 is inside and 227 is not.
 */
val success = HttpStatusCode.OK.code .. HttpStatusCode.IM_USED.code
