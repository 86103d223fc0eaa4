/*
 * A viewer-side live stream client built on StreamingClient: it renders remote video in a
 * texture-view renderer, sends an SDP offer asking for audio and video over the signaling socket,
 * and exchanges JSON commands with the device over the remote data channel. When the data channel
 * opens, it fetches the device and, if RSSI is supported, asks for wifi signal strength every ten
 * seconds, publishing replies through signalStrength. Recording, microphone, HD-only and signal
 * state are exposed as read-only StateFlows over private mutable flows updated with tryEmit.
 * addStreamToLocalPeer attaches whatever track setUpLocalAudioTrack created, and resetClient turns
 * the mic and recording off before dropping those references.
 */
package ai.fennorel.guardian.sdk.webrtc.live

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.aws.KinesisVideoSdpObserver
import ai.fennorel.guardian.sdk.data.entity.supportsRSSI
import ai.fennorel.guardian.sdk.data.entity.aws.StreamStatus
import ai.fennorel.guardian.sdk.data.entity.request.BitrateRequest
import ai.fennorel.guardian.sdk.data.enums.StreamType
import ai.fennorel.guardian.sdk.domain.Constant
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.extension.createOfferMessage
import ai.fennorel.guardian.sdk.webrtc.RendererInterface
import ai.fennorel.guardian.sdk.webrtc.StreamingClient
import ai.fennorel.guardian.sdk.webrtc.record.FileEncoder
import ai.fennorel.guardian.sdk.webrtc.util.ThreadUtils

import fennorel.webrtc.AudioSource
import fennorel.webrtc.AudioTrack
import fennorel.webrtc.DataChannel
import fennorel.webrtc.MediaConstraints
import fennorel.webrtc.MediaStream
import fennorel.webrtc.RendererCommon
import fennorel.webrtc.SessionDescription

import java.io.FileDescriptor
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Player, status, peer connection, data channel, signaling client, scope and repository all come
 * from StreamingClient. streamType defaults to MAINSTREAM and goes into the offer message.
 */
class LiveStreamClient(
    spaceId: String,
    deviceId: String,
    needsWakeUp: Boolean,
    val streamType: StreamType? = StreamType.MAINSTREAM,
) : StreamingClient(spaceId, deviceId, needsWakeUp) {

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isMicEnabled = MutableStateFlow(false)
    val isMicEnabled: StateFlow<Boolean> = _isMicEnabled.asStateFlow()

    private val _isHdOnly = MutableStateFlow(false)
    val isHdOnly: StateFlow<Boolean> = _isHdOnly.asStateFlow()

    /**
     * Attached as a sink of the remote video track while recording; startRecording replaces it
     * each time.
     */
    private var recorder: FileEncoder? = null
    /**
     * Created disabled by setUpLocalAudioTrack and switched on or off only through enableMic.
     */
    private var localAudioTrack: AudioTrack? = null

    /**
     * Stays null until the first nonzero RSSI reply arrives.
     */
    private val _signalStrength = MutableStateFlow<Int?>(null)
    val signalStrength: StateFlow<Int?> = _signalStrength.asStateFlow()

    /**
     * The startSiren loop checks this on each pass, so clearing it ends the loop after its current
     * delay.
     */
    var isSirenPlaying: Boolean = false

    /**
     * Runs on the UI thread and returns early if a player already exists, so repeated calls keep a
     * single renderer and listener.
     */
    override fun setupPlayer() {
        ThreadUtils.runOnUiThread {
            if (player.value != null) return@runOnUiThread

            _player.tryEmit(LiveViewTextureViewRenderer(context))
            _player.value?.setListener(object : RendererInterface {
                override fun connectionLost() {
                    _hasLoadedStream.tryEmit(false)
                    // The guard keeps an earlier failure reason from being replaced by "Connection
                    // lost".
                    if (status.value !is StreamStatus.FAILED) {
                        _status.tryEmit(StreamStatus.FAILED("Connection lost"))
                    }
                }
            })
            _player.value?.initialize(
                FennoRel.rootEglBase.eglBaseContext,
                object : RendererCommon.RendererEvents {
                    // The first rendered frame marks the stream STARTED and cancels the timeout
                    // runnable, so the timeout cannot fail a stream that already shows video.
                    override fun onFirstFrameRendered() {
                        Logger.d("LiveStreamClient onFirstFrameRendered")
                        _hasLoadedStream.tryEmit(true)
                        _status.tryEmit(StreamStatus.STARTED)
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                    }

                    override fun onFrameResolutionChanged(
                        width: Int,
                        height: Int,
                        rotation: Int
                    ) {
                        // Changes the existing layout params in place; if the view has none yet,
                        // nothing is resized.
                        _player.value?.layoutParams?.apply {
                            this.width = width
                            this.height = height
                        }
                    }
                })
        }
    }

    /**
     * The peer connection must be set up before createOffer, because the offer is made on
     * localPeer; if localPeer is still null, no offer is created and nothing is sent.
     */
    override fun createSdpOffer() {
        // Step 1. Add SDP constraints
        val sdpMediaConstraints = MediaConstraints()
        sdpMediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio",
                "true"
            )
        )
        sdpMediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                "true"
            )
        )

        // Step 2. Setup peer connection
        setupLocalPeerConnection()
        // Registers the observer on the remote data channel before the offer goes out, so messages
        // and state changes are caught from the start of the session.
        setUpDataChannel()

        // Step 3: Creating local SDP offer and set it as the local description for ongoing peer connection
        localPeer?.createOffer(object : KinesisVideoSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)
                // The local description is set before the offer is sent, using a plain observer,
                // so its outcome is not checked here.
                localPeer?.setLocalDescription(KinesisVideoSdpObserver(), sessionDescription)
                // Step 4. Send the offer only while the signaling socket is open
                val sdpOfferMessage =
                    sessionDescription.createOfferMessage(viewerClientId, streamType)
                // If the socket is closed, the offer is dropped and nothing here retries it.
                if (signalingClient?.isOpen() == true) {
                    signalingClient?.sendSdpOffer(sdpOfferMessage)
                }
            }
        }, sdpMediaConstraints)
    }

    /**
     * When remoteDataChannel is null, no observer is registered, so no device fetch, RSSI polling
     * or message handling happens.
     */
    private fun setUpDataChannel() {
        remoteDataChannel?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
            }

            override fun onStateChange() {
                Logger.d("onStateChange ${remoteDataChannel?.state()}")
                    .withTag("StreamingClient")
                // Every transition to OPEN calls getDevice, which can start another polling loop.
                if(remoteDataChannel?.state() == DataChannel.State.OPEN){
                    getDevice()
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                val byteBuffer = buffer.data
                // Copies only the remaining bytes and decodes them as UTF-8; a body that is not a
                // JSON object is logged and dropped.
                val bytes = ByteArray(byteBuffer.remaining())
                byteBuffer.get(bytes)
                val message = String(bytes, Charset.forName("UTF-8"))
                try {
                    val json = JSONObject(message)
                    Logger.d("LiveStreamClient Received message on data channel $json")
                        .withTag("StreamingClient")
                    parseDataChannelMessage(json)
                } catch (e: JSONException) {
                    Logger.e("Error parsing data channel message: ${e.message}")
                        .withTag("StreamingClient")
                        .withThrowable(e)
                }
            }
        })
    }

    private fun parseDataChannelMessage(json: JSONObject) {
        // Both keys are required; a message without them is dropped by onMessage's catch. Only
        // the "wifi_info" type is handled, and any other type is ignored.
        val action = json.getString("action")
        val type = json.getString("type")
        
        when (type) {
            "wifi_info" -> handleWifiInfo(json, action)
        }
    }

    /**
     * Only the "rssi" action is handled; a missing or non-integer "value" is logged, not thrown.
     */
    private fun handleWifiInfo(json: JSONObject, action: String) {
        try {
            when (action) {
                "rssi" -> {
                    val rssi = json.getInt("value")
                    // A zero reading is skipped, so a reply of -55 followed by 0 leaves
                    // signalStrength at -55.
                    if (rssi != 0) {
                        _signalStrength.tryEmit(rssi)
                    }
                }
            }
        } catch (e: JSONException) {
            Logger.e("Error parsing wifi_info message: ${e.message}")
                .withTag("StreamingClient")
                .withThrowable(e)
        }
    }

    fun startRecording(
        shouldInterpolate: Boolean?,
        minMp: Long?,
        minWidth: Int?,
        minHeight: Int?,
        fileDescriptor: FileDescriptor
    ) {
        // Defaults are 3,000,000 for minMp and 2312 x 1306 (3,019,472 pixels, just above minMp).
        // minMp goes through toInt, which keeps only the low 32 bits, so values above
        // Int.MAX_VALUE wrap. A recording already running is finished first.
        stopRecording()
        // A null shouldInterpolate counts as false.
        recorder = FileEncoder(
            fileDescriptor,
            FennoRel.rootEglBase.eglBaseContext,
            shouldInterpolate == true,
            minMp?.toInt() ?: Constant.THREE_MP,
            minWidth ?: Constant.THREE_MP_WIDTH,
            minHeight ?: Constant.THREE_MP_HEIGHT
        )
        // With no remote video track yet, the recorder exists and isRecording turns true, but it
        // gets no frames.
        remoteVideoTrack.value?.addSink(recorder)
        _isRecording.tryEmit(true)
    }

    /**
     * The released recorder stays referenced until startRecording replaces it or resetClient
     * clears it.
     */
    fun stopRecording() {
        remoteVideoTrack.value?.removeSink(recorder)
        recorder?.release()
        _isRecording.tryEmit(false)
    }

    override fun resetClient() {
        // Turns the mic off first, which also sends the audio command, and stops any recording,
        // and only then drops the track and recorder references.
        enableMic(false)
        stopRecording()
        recorder = null
        localAudioTrack = null
    }

    /**
     * Routed to enableMic, so this switches the local microphone track and sends the matching
     * device command.
     */
    override fun enableAudioStream(isEnabled: Boolean) {
        enableMic(isEnabled)
    }

    /**
     * An IllegalStateException from the track or the send is swallowed before the flow update, so
     * isMicEnabled keeps its old value even if the track already changed.
     */
    fun enableMic(isEnabled: Boolean){
        try {
            localAudioTrack?.setEnabled(isEnabled)
            sendAudioCommandOnDataChannel(isEnabled)
            _isMicEnabled.tryEmit(isEnabled)
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * A failed addTrack marks the stream FAILED, unless it has already failed, and processing
     * still goes on to the sender check.
     */
    override fun addStreamToLocalPeer() {
        try {
            //creating local mediastream
            val stream: MediaStream? =
                peerConnectionFactory.createLocalMediaStream("KvsLocalMediaStream")

            if (stream != null) {
                // Add audio track to stream
                if (!stream.addTrack(localAudioTrack)) {
                    if (status.value !is StreamStatus.FAILED) {
                        _status.tryEmit(StreamStatus.FAILED("Add audio track failed"))
                    }
                }

                // Checking existing senders keeps repeated calls, such as on re-offers, from
                // adding a second sender for the same track.
                if (stream.audioTracks.isNotEmpty()) {
                    // Ensure local audio track is added once; avoid duplicate senders on re-offers
                    localAudioTrack?.let { audioTrack ->
                        val alreadyAdded = localPeer?.senders?.any { it.track() == audioTrack } == true
                        if (!alreadyAdded) {
                            localPeer?.addTrack(
                                audioTrack,
                                listOf(stream.id)
                            )
                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
            Logger.e("Error adding stream to local peer: ${e.message}")
                .withTag("StreamingClient")
                .withThrowable(e)
            // Unlike the other failure paths, this emits FAILED even when the status has already
            // failed.
            _status.tryEmit(StreamStatus.FAILED("Error adding stream to local peer: ${e.message}"))
        }
    }

    /**
     * Echo cancellation, noise suppression and auto gain are requested for the microphone source.
     */
    override fun setUpLocalAudioTrack() {
        //create a audioSource instance
        val audioConstraints = MediaConstraints()
        audioConstraints.mandatory.add(
            MediaConstraints.KeyValuePair("googEchoCancellation", "true")
        )
        audioConstraints.mandatory.add(
            MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
        )
        audioConstraints.mandatory.add(
            MediaConstraints.KeyValuePair("googAutoGainControl", "true")
        )
        val audioSource: AudioSource? =
            peerConnectionFactory.createAudioSource(audioConstraints)

        //create an audio track
        localAudioTrack = peerConnectionFactory.createAudioTrack("KvsAudioTrack", audioSource)
        // The track starts disabled, so the mic stays off until enableMic(true).
        localAudioTrack?.setEnabled(false)
    }

    /**
     * Uses the same null defaults as startRecording; with no player, nothing is saved and
     * saveListener is never called.
     */
    fun saveSnapshot(
        fileName: String,
        shouldInterpolate: Boolean?,
        minMp: Long?,
        minWidth: Int?,
        minHeight: Int?,
        appPicturesPath: String,
        saveListener: (Boolean) -> Unit = {}
    ) {
        player.value?.saveSnapShot(
            fileName = fileName,
            shouldInterpolate = shouldInterpolate == true,
            minMp = minMp?.toInt() ?: Constant.THREE_MP,
            minWidth = minWidth ?: Constant.THREE_MP_WIDTH,
            minHeight = minHeight ?: Constant.THREE_MP_HEIGHT,
            context = context,
            path = appPicturesPath,
            saveListener = saveListener
        )
    }

    /**
     * Asks for "HD" when not HD-only and "Auto" otherwise, and flips the flag only when data comes
     * back. For example, false sends "HD" and becomes true on success, while a failure leaves it
     * false.
     */
    fun toggleHdOnly() {
        val bitRateRequest = BitrateRequest(
            bitrate = if (!isHdOnly.value) "HD" else "Auto"
        )
        scope.launch(Dispatchers.IO) {
            // Only the first emission of the repository flow is used.
            val result = deviceRepository.updateBitrate(spaceId, deviceId, bitRateRequest).firstOrNull()
            if (result?.data != null) {
                _isHdOnly.tryEmit(!_isHdOnly.value)
            }
            // A returned error marks the stream FAILED unless a failure is already recorded.
            result?.error?.let { error ->
                if (status.value !is StreamStatus.FAILED) {
                    _status.tryEmit(StreamStatus.FAILED(error.message))
                }
            }
        }
    }

    fun keepAwake(){
        // The wake-up command is sent only for clients built with needsWakeUp.
        if(needsWakeUp){
            val sendMessage = """
        {"type": "wake_up", "action": "playback_start", "senderClientId": "$viewerClientId"}
    """.trimIndent()
            sendOverDataChannel(sendMessage)
            Logger.d("wake_up sent to remote data channel")
                .withTag("StreamingClient")
        }
    }

    fun getDevice(){
        // The RSSI loop starts only when the device fetch returns data that supports RSSI; a fetch
        // with no data starts nothing.
        scope.launch(Dispatchers.IO) {
            val result = deviceRepository.getDevice(spaceId, deviceId).firstOrNull()
            result?.data?.let {
                if (it.supportsRSSI()) {
                    loopSignalStrength()
                }
            }
        }
    }

    /**
     * Sends a request every 10 seconds while the data channel exists and is OPEN; once it closes,
     * the loop ends after its current delay. Replies reach handleWifiInfo through onMessage.
     */
    private fun loopSignalStrength(){
        scope.launch(Dispatchers.IO) {
            try {
                while (remoteDataChannel != null && remoteDataChannel?.state() == DataChannel.State.OPEN) {
                    val sendMessage = """
                {"type": "wifi_info", "action": "rssi", "senderClientId": "$viewerClientId"}
                    """.trimIndent()
                    sendOverDataChannel(sendMessage)
                    Logger.d("Signal strength request sent to remote data channel")
                        .withTag("StreamingClient")
                    delay(10_000)
                }
            } catch (e: IllegalStateException) {
                Logger.d("Error in loopSignalStrength: ${e.message}")
                    .withTag("StreamingClient")
            }

        }
    }

    /**
     * Sends a 3-second "once" siren command every 3 seconds, so the siren keeps playing until
     * stopSiren clears the flag. Each call launches its own loop.
     */
    fun startSiren(){
        isSirenPlaying = true
        scope.launch(Dispatchers.IO) {
            try {
                while (isSirenPlaying) {
                    val sendMessage = """
                {"type": "siren_audio", "action": "once", "senderClientId": "$viewerClientId", "duration":3}
                    """.trimIndent()
                    sendOverDataChannel(sendMessage)
                    Logger.d("Signal strength request sent to remote data channel")
                        .withTag("StreamingClient")
                    delay(3_000)
                }
            } catch (e: IllegalStateException) {
                Logger.d("Error in loopSignalStrength: ${e.message}")
                    .withTag("StreamingClient")
            }
        }
    }

    /**
     * Sends the stop command to the device and clears the flag that the startSiren loop checks
     * after each delay.
     */
    fun stopSiren(){
        val sendMessage = """
            {"type": "siren_audio", "action": "stop", "senderClientId": "$viewerClientId"}
    """.trimIndent()
        sendOverDataChannel(sendMessage)
        isSirenPlaying = false
    }

}
