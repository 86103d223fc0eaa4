/*
 * Runs LiveStreamClient against three local servers: CloudStandIn for credentials, the device and
 * the wake-up, SignalingStandIn for the offer, answer and ICE candidates, and a scripted
 * data-channel far end. The far end records every text the client sends in camera and answers an
 * rssi request with -55. startLive() drives the handshake up to STARTED. waitFor() pumps the main
 * looper while polling a condition, and next() pulls signaling messages until the wanted action.
 * The companion's configured is shared by the ImageInputCodec shadow and the recording test; the
 * tests cover commands, audio routing, snapshots, recording and failure paths.
 */
package ai.fennorel.guardian.sdk.webrtc

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.aws.StreamStatus
import ai.fennorel.guardian.sdk.webrtc.live.LiveStreamClient
import ai.fennorel.guardian.sdk.webrtc.live.LiveViewTextureViewRenderer
import ai.fennorel.guardian.sdk.webrtc.util.SnapshotSaver
import ai.fennorel.guardian.stubs.CloudStandIn
import ai.fennorel.guardian.stubs.SignalingStandIn
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import com.google.gson.JsonObject
import fennorel.webrtc.DataChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Live view against the cloud stand-in (streaming credentials, device), the signaling stand-in
 * (the camera's answer and ICE candidate) and the WebRTC stand-in (its data channel's far end
 * answers the signal-strength request).
 */
@Config(shadows = [LiveStreamClientTest.ImageInputCodec::class])
class LiveStreamClientTest : SdkTestBase() {
    /**
     * Started when the test instance is built, and closed in stopSignaling.
     */
    private val signaling = SignalingStandIn().start()
    /**
     * A thread-safe list, since the far end appends from data-channel callbacks while the test
     * thread reads it in waitFor.
     */
    private val camera = CopyOnWriteArrayList<String>()

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/spaces/s1/stream-credentials", credentials(signaling.endpoint))
        cloud.route("GET", "atlas/spaces/s1/devices/d1", DEVICE)
        // DataChannel.farEnd is global, so stopSignaling clears it and later tests do not inherit
        // this script.
        DataChannel.farEnd = object : DataChannel.FarEnd {
            override fun onOpen(channel: DataChannel) = Unit
            override fun onMessage(channel: DataChannel, text: String) {
                camera += text
                // Matching the quoted key picks out the rssi request, and the reply sets the
                // signal strength to -55.
                if ("\"rssi\"" in text) channel.receive("""{"type":"wifi_info","action":"rssi","value":-55}""")
            }
        }
    }

    @After
    fun stopSignaling() {
        DataChannel.farEnd = null
        signaling.close()
    }

    @Test
    fun liveViewStartsOnTheFirstFrameAndCloses() {
        val audio = context.getSystemService(AudioManager::class.java)!!
        // Makes a built-in speaker available, so enableSpeaker has a device to route to.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()),
        )
        val client = startLive(needsWakeUp = true)
        assertEquals("device_id=d1", cloud.last("GET", "atlas/spaces/s1/stream-credentials")!!.query)
        val url = signaling.connectRequest!!.requestUrl!!
        assertEquals(ARN, url.queryParameter("X-Amz-ChannelARN"))
        assertEquals(FennoRel.clientId, url.queryParameter("X-Amz-ClientId"))
        // The SigV4 credential scope is access key, an 8-digit date, region, service and
        // aws4_request. The signature is 64 lowercase hex digits, as a SHA-256 HMAC prints.
        assertTrue(url.queryParameter("X-Amz-Credential")!!.matches(Regex("AKID/\\d{8}/eu-west-1/kinesisvideo/aws4_request")))
        assertTrue(url.queryParameter("X-Amz-Signature")!!.matches(Regex("[0-9a-f]{64}")))
        assertTrue(cloud.requests.any { it.method == "POST" && it.path == "atlas/spaces/s1/devices/d1/mcu/wakeup" })
        // next() skips other actions until the client's first ICE candidate, which must carry
        // sdpMid "0".
        assertEquals("0", signaling.next("ICE_CANDIDATE").getAsJsonObject("payload").get("sdpMid").asString)

        waitFor { client.signalStrength.value == -55 }
        client.enableMic(true)
        client.enableSpeaker(true)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        client.startSiren()
        waitFor { camera.any { "\"once\"" in it } }
        client.stopSiren()
        client.keepAwake()
        // Only the presence of each command is checked, not the order in which the client sent
        // them.
        waitFor { listOf("\"speaker_on\"", "\"stop\"", "\"wake_up\"").all { a -> camera.any { a in it } } }

        client.close()
        // 1000 is the normal WebSocket close code, and close also clears the player.
        waitFor { signaling.closeCode == 1000 && client.player.value == null }
        assertNull(audio.communicationDevice)
    }

    /** With interpolation a small frame is saved at the minimum size; a sink without frames passes on to the next. */
    @Test
    fun snapshotsOfTheLiveView() {
        val client = startLive()
        // The surface and layout give the renderer a 640x360 area to capture.
        val view = client.player.value!!.apply { setSurfaceTexture(SurfaceTexture(false)); layout(0, 0, 640, 360) }
        // Robolectric's MediaStore opens its rows 1 and 2 through file descriptors that JDK 17 will not let
        // it close (java.io is not opened to it), so the JPEGs are taken here.
        val jpegs = List(2) { ByteArrayOutputStream() }
        // The two inserts are expected to get rows 1 and 2 in order, so each row's JPEG goes to
        // its own buffer.
        jpegs.forEachIndexed { i, out ->
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1L)
            shadowOf(context.contentResolver).registerOutputStream(uri, out)
        }
        val saved = mutableListOf<Boolean>()
        client.saveSnapshot("snap", true, null, null, null, "Pictures/Guardian") { saved += it }
        // The first renderer has never had a frame, so the saver is expected to move on to view
        // and save at its 640x360 without interpolation.
        SnapshotSaver(listOf(LiveViewTextureViewRenderer(context), view), "snap2", false, 0, 0, 0, context, "Pictures") { saved += it }.start()
        // Both results are present by this point, so each callback ran before its save call
        // returned.
        assertEquals(listOf(true, true), saved)
        val rows = shadowOf(context.contentResolver).insertStatements.map { it.contentValues }
        assertEquals(listOf("snap.jpeg" to "Pictures/Guardian", "snap2.jpeg" to "Pictures"), rows.map {
            it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
        })
        assertEquals(listOf(2312 to 1306, 640 to 360), jpegs.map { out ->
            BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), this) }
                .let { it.outWidth to it.outHeight }
        })
    }

    /** A message that is not JSON or lacks its keys is dropped, with no uncaught exception. */
    @Test
    fun malformedDataChannelMessagesAreDropped() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread, including data-channel threads; the finally
        // restores the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val client = startLive()
            waitFor { client.signalStrength.value == -55 }
            // Not JSON, JSON missing action and value, then a valid reading. The last must still
            // take effect, so the first two may not stop the channel.
            listOf("no json", """{"type":"wifi_info"}""", """{"type":"wifi_info","action":"rssi","value":-60}""")
                .forEach { client.remoteDataChannel!!.receive(it) }
            waitFor { client.signalStrength.value == -60 }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun snapshotThatCannotBeWrittenFails() {
        val client = startLive()
        client.player.value!!.apply { setSurfaceTexture(SurfaceTexture(false)); layout(0, 0, 640, 360) }
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1L)
        // Every write throws, so saving must report false instead of throwing.
        shadowOf(context.contentResolver).registerOutputStream(uri, object : OutputStream() {
            override fun write(b: Int) = throw IOException("No space left on device")
        })
        val saved = mutableListOf<Boolean>()
        client.saveSnapshot("snap", false, null, null, null, "Pictures") { saved += it }
        assertEquals(listOf(false), saved)
    }

    @Test
    fun snapshotBeforeTheFirstFrameFails() {
        // A renderer not attached to any client, so it has never drawn a frame.
        val view = LiveViewTextureViewRenderer(context).apply { setSurfaceTexture(SurfaceTexture(false)); layout(0, 0, 640, 360) }
        val saved = mutableListOf<Boolean>()
        view.saveSnapShot("snap", false, 0, 0, 0, context, "Pictures") { saved += it }
        assertEquals(listOf(false), saved)
    }

    /**
     * Robolectric's MediaCodec copies input to output (it has no H.264), and its MediaMuxer writes
     * the samples as they come, so the file holds what reached the encoder: the frames at its size.
     */
    @Test
    fun recordingOfTheLiveView() {
        // Both buffers are FRAME bytes, and process copies input to output, so the muxed file
        // holds exactly what reached the encoder. onConfigured keeps the format for the size check
        // and for getImage.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME, FRAME, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { configured = format }
        }))
        val client = startLive()
        val file = File.createTempFile("live", ".mp4").apply { deleteOnExit() }
        client.startRecording(true, 1_000_000, 960, 540, FileOutputStream(file).fd)
        // Waits for at least three frames' worth of bytes before stopping.
        waitFor { file.length() >= 3 * FRAME }
        client.stopRecording()
        assertEquals(960 to 540, configured!!.getInteger(MediaFormat.KEY_WIDTH) to configured!!.getInteger(MediaFormat.KEY_HEIGHT))
        val bytes = file.readBytes()
        // The file holds whole frames only: each sample is exactly FRAME bytes.
        assertEquals(0, bytes.size % FRAME)
        // Every byte of every frame that reached the encoder is 128.
        assertTrue(bytes.all { it == 128.toByte() })
        assertEquals(false, client.isRecording.value)
        // A reset during a recording finishes it: the file stops growing.
        val second = File.createTempFile("live", ".mp4").apply { deleteOnExit() }
        client.startRecording(true, 1_000_000, 960, 540, FileOutputStream(second).fd)
        waitFor { second.length() >= FRAME }
        client.resetClient()
        val size = second.length()
        Thread.sleep(300)
        // After resetClient, 300 ms must pass with no bytes added and isRecording false.
        assertEquals(size to false, second.length() to client.isRecording.value)
    }

    @Test
    fun credentialsErrorFailsTheStream() {
        // The error body's message must reach FAILED unchanged, and no signaling connection may be
        // opened.
        cloud.route("GET", "atlas/spaces/s1/stream-credentials", """{"code":"403","message":"Device not in space"}""", 403)
        val client = LiveStreamClient("s1", "d1", false)
        waitFor { client.status.value is StreamStatus.FAILED }
        assertEquals(StreamStatus.FAILED("Device not in space"), client.status.value)
        assertNull(signaling.connectRequest)
    }

    @Test
    fun noAnswerTimesOutAndCloses() {
        val client = LiveStreamClient("s1", "d1", false)
        signaling.next("SDP_OFFER")
        // Waits until the client posts its timeout, then advances the main looper 20 s so that it
        // fires.
        waitFor { client.timeoutHandler.hasCallbacks(client.timeoutRunnable) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(StreamStatus.FAILED("StatusListener timed out."), client.status.value)
        waitFor { signaling.closeCode == 1000 }
    }

    @Test
    fun unparsableIceCandidateFailsTheStream() {
        val client = LiveStreamClient("s1", "d1", false)
        signaling.next("SDP_OFFER")
        // A candidate that does not parse must fail the stream with its own message.
        signaling.answer(candidate = "{not a candidate")
        waitFor { client.status.value is StreamStatus.FAILED }
        assertEquals(StreamStatus.FAILED("Failed to parse ice candidate"), client.status.value)
    }

    /** Answers only once the renderer exists, as it would on a running UI thread. */
    private fun startLive(needsWakeUp: Boolean = false): LiveStreamClient {
        val client = LiveStreamClient("s1", "d1", needsWakeUp)
        assertEquals(StreamStatus.CONNECTING, client.status.value)
        // The offer must come from this client and ask for the main stream.
        val offer = signaling.next("SDP_OFFER")
        assertEquals(FennoRel.clientId, offer.get("senderClientId").asString)
        val payload = offer.getAsJsonObject("payload")
        assertEquals("offer" to "MAINSTREAM", payload.get("type").asString to payload.get("stream_type").asString)
        waitFor { client.player.value != null }
        signaling.answer()
        waitFor { client.status.value == StreamStatus.STARTED }
        return client
    }

    /**
     * Polls the received queue with up to 10 s per message. Messages with another action are
     * consumed and dropped, so a later call cannot see them.
     */
    private fun SignalingStandIn.next(action: String): JsonObject {
        while (true) {
            val message = checkNotNull(received.poll(10, TimeUnit.SECONDS)) { "no $action" }
            if (message.get("action")?.asString == action) return message
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        // Each pass idles the main looper, so posted work runs, then sleeps 5 ms to let other
        // threads move on.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Lends Robolectric's MediaCodec the input images it lacks: I420 planes over its input buffer. */
    @Implements(MediaCodec::class)
    class ImageInputCodec : ShadowMediaCodec() {
        @Implementation
        protected fun getImage(input: Boolean, index: Int): Image {
            // The size comes from the format the encoder was configured with.
            val (w, h) = configured!!.let { it.getInteger(MediaFormat.KEY_WIDTH) to it.getInteger(MediaFormat.KEY_HEIGHT) }
            val buffer = getBuffer(true, index)
            fun plane(from: Int, size: Int, stride: Int) = object : Image.Plane() {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                // duplicate leaves the input buffer's own position and limit untouched, and slice
                // makes the plane start at index 0.
                override fun getBuffer(): ByteBuffer = buffer.duplicate().apply { position(from); limit(from + size) }.slice()
            }
            // I420 layout at 960x540: Y takes 518400 bytes from offset 0 with stride 960. U takes
            // 129600 bytes from 518400 and V takes 129600 from 648000, both with stride 480. The
            // total is 777600 bytes, which is FRAME.
            val planes = arrayOf(plane(0, w * h, w), plane(w * h, w * h / 4, w / 2), plane(w * h * 5 / 4, w * h / 4, w / 2))
            return object : Image() {
                override fun getFormat() = ImageFormat.YUV_420_888
                override fun getWidth() = w
                override fun getHeight() = h
                override fun getTimestamp() = 0L
                override fun getTransform() = 0
                override fun getScalingMode() = 0
                override fun getPlanes() = planes
                override fun close() = Unit
            }
        }
    }

    companion object {
        /**
         * Volatile, since it is written when the encoder is configured and read by the test thread
         * and by getImage.
         */
        @Volatile
        var configured: MediaFormat? = null
        /**
         * One I420 frame at 960x540: 960*540*3/2 = 777600 bytes.
         */
        const val FRAME = 960 * 540 * 3 / 2
        const val ARN = "arn:aws:kinesisvideo:eu-west-1:1:channel/d1/1"
        /**
         * The WSS endpoint points at the signaling server; the HTTPS one is an unreachable
         * .invalid host. The TURN server is given on 127.0.0.1.
         */
        fun credentials(endpoint: String) = """{"region":"eu-west-1","access_key_id":"AKID","secret_access_key":"SECRET",
            "session_token":"TOKEN","channel_info":[{"device_id":"d1","channel_arn":"$ARN",
            "endpoints":[{"endpoint":"https://example.invalid","protocol":"HTTPS"},{"endpoint":"$endpoint","protocol":"WSS"}],
            "ice_config":[{"password":"p","ttl":300,"uris":["turn:[127.0.0.1]:3478"],"username":"u"}]}]}"""
        /**
         * Device d1 in space s1, online, with an RSSI cluster and no attributes.
         */
        const val DEVICE = """{"id":"d1","space_id":"s1","cluster_group_version":"v1","clusters":[{"id":"RSSI","attributes":[]}],"device_state":{"status":"Online"}}"""
    }
}
