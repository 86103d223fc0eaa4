/*
 * Turns text frames from the signaling websocket, which WebSocketClient forwards to
 * websocketListener, into AwsEvent objects and hands each one to the matching Signaling callback
 * according to its message type.
 */
package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.data.entity.aws.AwsEvent
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import com.google.gson.Gson
import java.util.Locale
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal abstract class SignalingListener : Signaling {
    private val gson: Gson by lazy { InjectorImpl.get(Gson::class.java.name) }

    val websocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames without the messagePayload key are dropped here, before any JSON parsing is
            // attempted.
            if (text.isEmpty() || !text.contains("messagePayload")) return
            val awsEvent = gson.fromJson(text, AwsEvent::class.java)
            if (awsEvent?.messageType == null || awsEvent.messagePayload.isEmpty()) return
            // The type is upper-cased before matching, so "ice_candidate" still reaches
            // onIceCandidate; any other type is ignored.
            when (awsEvent.messageType.uppercase(Locale.getDefault())) {
                "SDP_OFFER" -> onSdpOffer(awsEvent)
                "SDP_ANSWER" -> onSdpAnswer(awsEvent)
                "ICE_CANDIDATE" -> onIceCandidate(awsEvent)
            }
        }
    }
}
