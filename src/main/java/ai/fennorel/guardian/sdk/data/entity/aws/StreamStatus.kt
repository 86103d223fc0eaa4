/*
 * Sealed stream state: STARTED, CONNECTING, or FAILED, which alone passes its message on as
 * errorMessage.
 */
package ai.fennorel.guardian.sdk.data.entity.aws

sealed class StreamStatus(open val errorMessage: String? = null) {
    data object STARTED: StreamStatus()

    data object CONNECTING: StreamStatus()

    data class FAILED(val message: String? = null): StreamStatus(message)
}
