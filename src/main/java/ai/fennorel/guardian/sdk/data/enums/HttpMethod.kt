/*
 * HTTP request methods as name-only constants, with no attached values.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
