/*
 * Request body holding a bitrate string, which defaults to "Auto".
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class BitrateRequest(
    var bitrate: String = "Auto"
)
