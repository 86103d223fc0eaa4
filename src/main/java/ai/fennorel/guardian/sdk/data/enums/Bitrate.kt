/*
 * Two bitrate settings, known only by name, with no attached value.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class Bitrate {
    Auto,
    HD
}
