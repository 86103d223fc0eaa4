/*
 * Two stream choices, SUBSTREAM and MAINSTREAM, with no attached value.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class StreamType {
    SUBSTREAM,
    MAINSTREAM
}
