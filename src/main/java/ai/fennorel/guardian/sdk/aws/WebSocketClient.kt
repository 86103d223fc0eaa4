package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.domain.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 1000 is the WebSocket normal-closure status code.
 */
private const val DISCONNECT_CODE = 1000

private const val TAG: String = "WebSocketClient"

/**
 * How long the constructor waits for the websocket to open or fail.
 */
private const val CONNECT_TIMEOUT_SECONDS = 10L

/**
 * The signaling websocket. The constructor opens it and returns once it is open or has failed
 * (or after CONNECT_TIMEOUT_SECONDS), so isOpen can be read right after construction. Text
 * messages go to the listener's websocketListener; a failure closes it and reaches
 * signalingListener.onException.
 */
internal class WebSocketClient(
    private val deviceId: String,
    uri: String,
    private val signalingListener: SignalingListener
) {
    @Volatile
    var isOpen: Boolean = false
        private set

    private val webSocket: WebSocket

    init {
        val opened = CountDownLatch(1)
        val request = Request.Builder().url(uri).build()
        webSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Logger.d("Websocket open ($deviceId)", TAG)
                isOpen = true
                opened.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                signalingListener.websocketListener.onMessage(webSocket, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                isOpen = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Logger.d("Websocket closed $code ($deviceId)", TAG)
                isOpen = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e(t, "Websocket failed ($deviceId)", TAG)
                isOpen = false
                opened.countDown()
                signalingListener.onException(t as? Exception ?: Exception(t), response)
            }
        })
        opened.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    fun send(message: String) {
        webSocket.send(message)
    }

    fun disconnect() {
        isOpen = false
        webSocket.close(DISCONNECT_CODE, null)
    }
}
