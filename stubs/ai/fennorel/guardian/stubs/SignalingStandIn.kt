/*
 * Stand-in for the camera's side of live view's signaling channel (the signaling service that the
 * cloud's streaming credentials name, with the camera behind it; not rebuilt): a WebSocket server
 * on 127.0.0.1 that the tests start in-process. It records the viewer's connect request and every
 * message the viewer sends, and answer() answers the viewer's SDP offer with an SDP answer and an
 * ICE candidate, as the camera does, in the format the SDK reads: {"senderClientId",
 * "messageType", "messagePayload": Base64 of the JSON payload}.
 */
package ai.fennorel.guardian.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue

class SignalingStandIn : Closeable {

    private val server = MockWebServer()

    @Volatile
    private var socket: WebSocket? = null

    /** The viewer's connect request (its query carries the signed URL's parameters). */
    @Volatile
    var connectRequest: RecordedRequest? = null
        private set

    /** The viewer's messages as they came, each with its messagePayload decoded into "payload". */
    val received = LinkedBlockingQueue<JsonObject>()

    /** The close code the viewer sent, once it has closed the socket. */
    @Volatile
    var closeCode: Int? = null
        private set

    /** The ws:// endpoint for the streaming credentials' channel_info. */
    val endpoint: String get() = "ws://127.0.0.1:${server.port}/"

    fun start(): SignalingStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                connectRequest = request
                return MockResponse().withWebSocketUpgrade(listener)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Answers the viewer's offer: an SDP answer, then one ICE candidate (its payload as given). */
    fun answer(candidate: String = CANDIDATE) {
        send("SDP_ANSWER", JsonObject().apply { addProperty("type", "answer"); addProperty("sdp", ANSWER_SDP) }.toString())
        send("ICE_CANDIDATE", candidate)
    }

    private fun send(messageType: String, payload: String) {
        val message = JsonObject().apply {
            addProperty("senderClientId", MASTER_ID)
            addProperty("messageType", messageType)
            addProperty("messagePayload", Base64.getEncoder().encodeToString(payload.toByteArray()))
        }
        checkNotNull(socket) { "no viewer connected" }.send(message.toString())
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            message.get("messagePayload")?.asString?.let {
                val payload = String(Base64.getUrlDecoder().decode(it.replace('+', '-').replace('/', '_')))
                message.add("payload", JsonParser.parseString(payload))
            }
            received.add(message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCode = code
            webSocket.close(code, null)
        }
    }

    override fun close() = server.shutdown()

    companion object {
        const val MASTER_ID = "camera-master"
        const val CANDIDATE = """{"candidate": "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host", "sdpMid": "0", "sdpMLineIndex": 0}"""
        private const val ANSWER_SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1 2\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=setup:active\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=setup:active\r\na=sendonly\r\n" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:2\r\na=setup:active\r\n"
    }
}
