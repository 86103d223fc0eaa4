/*
 * SD card states known by name only, with no attached value.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SDCardStatus {
    Found,
    Normal,
    Formatting,
    NotFound
}
