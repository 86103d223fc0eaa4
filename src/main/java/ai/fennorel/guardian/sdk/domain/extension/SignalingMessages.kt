/*
 * Builds and reads the signaling messages of a WebRTC session. A message's payload is a JSON
 * object, Base64-encoded: an SDP offer or answer is {"type": "offer"|"answer", "sdp": "..."} (an
 * offer also names the requested "stream_type"), and an ICE candidate is {"candidate": "...",
 * "sdpMid": "...", "sdpMLineIndex": n}.
 */
package ai.fennorel.guardian.sdk.domain.extension

import ai.fennorel.guardian.sdk.data.entity.aws.AwsEvent
import ai.fennorel.guardian.sdk.data.entity.aws.AwsMessage
import ai.fennorel.guardian.sdk.data.enums.StreamType
import android.util.Base64
import fennorel.webrtc.IceCandidate
import fennorel.webrtc.SessionDescription
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The SDP_OFFER message this viewer sends to open a stream of the given type.
 */
internal fun SessionDescription.createOfferMessage(clientId: String, streamType: StreamType?): AwsMessage {
    val payload = toPayload().put("stream_type", streamType?.name)
    return AwsMessage(action = "SDP_OFFER", senderClientId = clientId, messagePayload = payload.encode())
}

/**
 * The SDP_ANSWER message to the client whose offer this answers.
 */
internal fun SessionDescription.createAnswerMessage(recipientClientId: String): AwsMessage =
    AwsMessage(action = "SDP_ANSWER", recipientClientId = recipientClientId, messagePayload = toPayload().encode())

/**
 * The SDP text carried by an SDP_OFFER or SDP_ANSWER event.
 */
internal fun AwsEvent.parseSdpEvent(): String = JSONObject(messagePayload.decodePayload()).getString("sdp")

/**
 * The ICE candidate carried by an ICE_CANDIDATE event, or null if the payload cannot be read.
 */
internal fun AwsEvent.parseIceCandidate(): IceCandidate? =
    try {
        val json = JSONObject(messagePayload.decodePayload())
        IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"))
    } catch (e: JSONException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

private fun SessionDescription.toPayload(): JSONObject =
    JSONObject()
        .put("type", type.name.lowercase(Locale.ROOT))
        .put("sdp", description)

private fun JSONObject.encode(): String =
    Base64.encodeToString(toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/**
 * Decodes standard or URL-safe Base64, padded or not (this SDK itself sends ICE candidates
 * URL-safe and unpadded). Throws IllegalArgumentException on anything else.
 */
private fun String.decodePayload(): String =
    String(Base64.decode(trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
