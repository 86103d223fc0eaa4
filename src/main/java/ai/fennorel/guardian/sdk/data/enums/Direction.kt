/*
 * Sort order, with each constant carrying a lowercase keyword, asc or desc.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class Direction(val keyword: String) {
    ASC("asc"),
    DESC("desc")
}
