/*
 * Sends this device's signaling messages over a WebSocketClient as Gson JSON. Each typed send
 * method compares the message's action with its own expected type, ignoring case, and silently
 * drops a mismatch. Incoming frames never pass through this class; they go straight to the
 * SignalingListener given here.
 */
package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.data.entity.aws.AwsMessage
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import com.google.gson.Gson

private const val TAG: String = "SignalingServiceWebSocketClient"

internal class SignalingServiceWebSocketClient(
    val deviceId: String,
    uri: String,
    signalingListener: SignalingListener
) {

    /**
     * The socket is created during construction, so building this client blocks until the socket
     * opens, fails or times out.
     */
    private val websocketClient: WebSocketClient = WebSocketClient(deviceId, uri, signalingListener)
    private val gson: Gson by lazy { InjectorImpl.get(Gson::class.java.name) }

    fun isOpen(): Boolean {
        return websocketClient.isOpen
    }

    fun sendSdpOffer(offer: AwsMessage) {
        // This log line is written even when the action check below rejects the message and
        // nothing is sent.
        Logger.d("SDP Offer Sent ($deviceId)").withTag(TAG)
        if (offer.action.equals("SDP_OFFER", true)) {
            send(offer)
        }
    }

    fun sendSdpAnswer(answer: AwsMessage) {
        Logger.d("SDP Answer Sent ($deviceId)").withTag(TAG)
        if (answer.action.equals("SDP_ANSWER", true)) {
            send(answer)
        }
    }

    fun sendIceCandidate(candidate: AwsMessage) {
        Logger.d("ICE Candidate Sent ($deviceId)").withTag(TAG)
        if (candidate.action.equals("ICE_CANDIDATE", true)) {
            send(candidate)
        }
    }

    fun disconnect() {
        Logger.d("Disconnecting ($deviceId)").withTag(TAG)
        websocketClient.disconnect()
    }

    private fun send(message: AwsMessage) {
        val jsonMessage = gson.toJson(message)
        websocketClient.send(jsonMessage)
    }
}
