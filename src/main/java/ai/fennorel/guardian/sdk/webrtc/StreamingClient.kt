/*
 * Runs one WebRTC viewer session against a device. Construction fetches streaming credentials on
 * the IO scope, then setupWebRTC picks the WSS signaling endpoint and ICE servers and opens a
 * SigV4-signed signaling websocket; initiateConnection hands off to the subclass's createSdpOffer.
 * Signaling callbacks apply remote descriptions and send answers. ICE candidates that arrive
 * before a peer is registered for their sender client id are queued, then flushed once an answer
 * is applied. Failure paths emit FAILED only when no failure is recorded yet, and close tears
 * everything down on the IO scope and clears the shared maps. Subclasses supply the player, the
 * offer, the local audio track and its enabling.
 */
package ai.fennorel.guardian.sdk.webrtc

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.aws.AwsV4Signer
import ai.fennorel.guardian.sdk.aws.KinesisVideoPeerConnection
import ai.fennorel.guardian.sdk.aws.KinesisVideoSdpObserver
import ai.fennorel.guardian.sdk.aws.SignalingListener
import ai.fennorel.guardian.sdk.aws.SignalingServiceWebSocketClient
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.aws.AwsEvent
import ai.fennorel.guardian.sdk.data.entity.aws.AwsMessage
import ai.fennorel.guardian.sdk.data.entity.aws.StreamStatus
import ai.fennorel.guardian.sdk.data.entity.response.StreamingCredentialsResponse
import ai.fennorel.guardian.sdk.data.remote.device.DeviceRepository
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.extension.createAnswerMessage
import ai.fennorel.guardian.sdk.domain.extension.parseIceCandidate
import ai.fennorel.guardian.sdk.domain.extension.parseSdpEvent

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import fennorel.webrtc.AudioTrack
import fennorel.webrtc.DataChannel
import fennorel.webrtc.IceCandidate
import fennorel.webrtc.Logging
import fennorel.webrtc.MediaConstraints
import fennorel.webrtc.MediaStream
import fennorel.webrtc.PeerConnection
import fennorel.webrtc.PeerConnectionFactory
import fennorel.webrtc.SessionDescription
import fennorel.webrtc.VideoTrack

import java.net.URI
import java.nio.ByteBuffer
import java.util.Date
import java.util.LinkedList
import java.util.Queue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

import okhttp3.Response

/**
 * When needsWakeUp is true, init starts an awake check alongside the credential fetch. A
 * successful check only logs, so it never gates WebRTC setup; only its error path changes status.
 */
@Suppress("SwallowedException")
abstract class StreamingClient(
    val spaceId: String,
    val deviceId: String,
    internal val needsWakeUp: Boolean = false,
) {

    internal val deviceRepository: DeviceRepository by inject()
    internal val context: Context by inject()
    internal val peerConnectionFactory: PeerConnectionFactory by inject()

    /**
     * Starts as CONNECTING. Every failure writer checks for an existing FAILED first, so the first
     * failure reason is the one observers keep.
     */
    internal val _status = MutableStateFlow<StreamStatus>(StreamStatus.CONNECTING)

    val status: StateFlow<StreamStatus> = _status.asStateFlow()

    private val _isSpeakerEnabled = MutableStateFlow(false)

    val isSpeakerEnabled: StateFlow<Boolean> = _isSpeakerEnabled.asStateFlow()

    /**
     * Reset to false by stopStream.
     */
    internal val _hasLoadedStream = MutableStateFlow(false)

    var hasLoadedStream: StateFlow<Boolean> = _hasLoadedStream.asStateFlow()

    /**
     * Used as X-Amz-ClientId in the signaling URL and as the sender id in ICE messages and
     * data-channel audio commands.
     */
    internal val viewerClientId: String = FennoRel.clientId

    /**
     * Filled by setupIceServers, with the regional STUN entry first and then one entry per TURN
     * URI, and read once by setupLocalPeerConnection when building the RTC configuration.
     */
    private val peerIceServers: MutableList<PeerConnection.IceServer> = mutableListOf()

    /**
     * Bound to the main looper, so timeoutRunnable and the close it triggers are started from the
     * main thread.
     */
    internal val timeoutHandler = Handler(Looper.getMainLooper())

    private lateinit var audioManager: AudioManager
    /**
     * Overwritten by every setCommunicationAudioMode call with the mode in effect just before, and
     * written back to audioManager.mode in close.
     */
    private var originalAudioMode: Int = AudioManager.MODE_NORMAL

    private var streamingCredentials: StreamingCredentialsResponse? = null
    private var wssEndpoint: String? = null
    /**
     * Assigned only in onSdpOffer. Readers that can run earlier must check isInitialized, as
     * createIceCandidateMessage does.
     */
    private lateinit var recipientClientId: String

    internal var localPeer: PeerConnection? = null
    internal var signalingClient: SignalingServiceWebSocketClient? = null
    internal var mediaStream: MediaStream? = null
    private var remoteAudioTrack: AudioTrack? = null

    /**
     * Keyed by sender client id. A key's presence, not its value, decides whether incoming
     * candidates are added directly or queued.
     */
    private val peerConnectionFoundMap = HashMap<String, PeerConnection?>()
    /**
     * FIFO queues of candidates from senders that have no registered peer yet. Each queue is
     * drained and removed by handlePendingIceCandidates.
     */
    private val pendingIceCandidatesMap = HashMap<String, Queue<IceCandidate>>()

    internal val _player = MutableStateFlow<TextureViewRenderer?>(null)

    val player: StateFlow<TextureViewRenderer?> = _player.asStateFlow()

    internal val _remoteVideoTrack: MutableStateFlow<VideoTrack?> = MutableStateFlow(null)

    internal val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    internal var remoteDataChannel: DataChannel? = null

    internal val dataChannelInit: DataChannel.Init = DataChannel.Init()

    /**
     * Created on first use on Dispatchers.IO and shared by the credential fetch and close.
     */
    internal val scope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Without wake-up the callback runs synchronously; otherwise the result comes from the device
     * service's callbacks.
     */
    private fun handleAwakeCheck(onAwake: () -> Unit, onError: (ApiError) -> Unit) {
        if (needsWakeUp) {
            FennoRel.deviceServices.isDeviceAwake(spaceId, deviceId, onAwake, onError)
        } else {
            onAwake()
        }
    }

    /**
     * Takes only the first emission of the repository flow, so a null emission ends the attempt
     * with no status change. Credentials trigger setupWebRTC on the IO thread, and an error emits
     * FAILED. If a response carries both data and an error, both branches run, setup first.
     */
    private fun getStreamingCredentials() {
        Logger.d("Getting streaming credentials ($deviceId)", "StreamingClient")
        scope.launch(Dispatchers.IO) {
            deviceRepository.getStreamingCredentials(spaceId, deviceId).firstOrNull()?.let { response ->
                response.data?.let { credentials ->
                    supervisorScope {
                        Logger.d("Streaming credentials received ($deviceId)", "StreamingClient")
                        streamingCredentials = credentials
                        setupWebRTC()
                    }
                }
                response.error?.let { error ->
                    if (_status.value !is StreamStatus.FAILED) {
                        Logger.e(null, error.message, "StreamingClient")
                        _status.tryEmit(StreamStatus.FAILED(error.message))
                    }
                }
            }
        }
    }

    /**
     * The offer is attempted only if the websocket already reports open; otherwise status becomes
     * FAILED. The timeout is scheduled in both cases, so close always follows 20 seconds later
     * once the timer runs; after a failure it only closes.
     */
    private fun initiateConnection() {
        if (signalingClient?.isOpen() == true) {
            createSdpOffer()
        } else if (_status.value !is StreamStatus.FAILED) {
            Logger.e(null, "Error in connecting to signaling service ($deviceId)", "StreamingClient")
            _status.tryEmit(StreamStatus.FAILED("Error in connecting to signaling service"))
        }
        startTimeoutChecker()
    }

    /**
     * Peer-connection callbacks that bridge the local peer to signaling, the player and the status
     * flow.
     */
    private val kvsPeerConnectionListener = object : KinesisVideoPeerConnection() {
        override fun onIceCandidate(iceCandidate: IceCandidate) {
            super.onIceCandidate(iceCandidate)
            // Local candidates are trickled to signaling as they are gathered. Before an offer has
            // arrived the message carries no recipient.
            val message = createIceCandidateMessage(iceCandidate)
            signalingClient?.sendIceCandidate(message)
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            super.onDataChannel(dataChannel)
            // A channel opened by the remote side replaces the one created in
            // setupLocalPeerConnection, so later sends go over the remote-opened channel.
            remoteDataChannel = dataChannel
            Logger.d("Data channel reassigned ($deviceId)", "StreamingClient")
        }

        override fun onAddStream(stream: MediaStream) {
            super.onAddStream(stream)
            mediaStream = stream
            // The video track must be published first, because startStream reads it back from
            // remoteVideoTrack.
            addRemoteStreamToPlayer()
            startStream()
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            super.onConnectionChange(newState)
            // Only the terminal FAILED state counts; transient states such as DISCONNECTED leave
            // status unchanged.
            if (newState == PeerConnection.PeerConnectionState.FAILED && _status.value !is StreamStatus.FAILED) {
                Logger.e(null, "Disconnected from Peer connection state ($deviceId)", "StreamingClient")
                _status.tryEmit(StreamStatus.FAILED("Disconnected from Peer connection state $deviceId"))
            }
        }

        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(iceConnectionState)
            Logger.d(
                "ICE connection state changed: $iceConnectionState ($deviceId)",
                "StreamingClient",
            )
            if (iceConnectionState == PeerConnection.IceConnectionState.FAILED && _status.value !is StreamStatus.FAILED) {
                Logger.e(null, "Disconnected from onIceConnectionChange ($deviceId)", "StreamingClient")
                _status.tryEmit(StreamStatus.FAILED("Disconnected from onIceConnectionChange $deviceId"))
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            super.onSignalingChange(newState)
            when (newState) {
                PeerConnection.SignalingState.CLOSED -> {
                    if (_status.value !is StreamStatus.FAILED) {
                        Logger.e(null, "Disconnected from signaling state ($deviceId)", "StreamingClient")
                        _status.tryEmit(StreamStatus.FAILED("Disconnected from signaling state $deviceId"))
                    }
                }

                PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> {
                    // Emitted whenever a local offer is set, unless a failure is already recorded.
                    if (_status.value !is StreamStatus.FAILED) {
                        _status.tryEmit(StreamStatus.CONNECTING)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Builds the JSON payload by plain string interpolation; the values are inserted unescaped.
     * With sdpMid "0" and sdpMLineIndex 0 it reads {"candidate": "<sdp>", "sdpMid": "0",
     * "sdpMLineIndex": 0}, with the index left as an unquoted number.
     */
    private fun createIceCandidateMessage(iceCandidate: IceCandidate): AwsMessage {
        val sdpMid = iceCandidate.sdpMid
        val sdpMLineIndex = iceCandidate.sdpMLineIndex
        val sdp = iceCandidate.sdp
        val messagePayload = """
            {
              "candidate": "$sdp",
              "sdpMid": "$sdpMid",
              "sdpMLineIndex": $sdpMLineIndex
            }
        """.trimIndent()
        // The recipient is only known once an SDP offer has been received
        val clientId = if (::recipientClientId.isInitialized) recipientClientId else null
        // URL-safe, unpadded, single-line Base64
        val encoded = Base64.encode(
            messagePayload.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        // The encoded payload travels as a UTF-8 string inside an ICE_CANDIDATE message that names
        // this viewer.
        return AwsMessage("ICE_CANDIDATE", clientId, viewerClientId, String(encoded, Charsets.UTF_8))
    }

    internal abstract fun resetClient()

    /**
     * Handles messages from the signaling websocket. Offers and answers register the local peer
     * for their sender, which releases that sender's queued candidates.
     */
    private val signalingListener = object : SignalingListener() {
        override fun onSdpOffer(message: AwsEvent) {
            Logger.d("Received SDP offer ($deviceId)", "StreamingClient")
            localPeer?.setRemoteDescription(
                KinesisVideoSdpObserver(),
                SessionDescription(SessionDescription.Type.OFFER, message.parseSdpEvent()),
            )
            // Must be set before createSdpAnswer, whose success callback reads recipientClientId
            // to address and register the answer.
            recipientClientId = message.senderClientId
            createSdpAnswer()
        }

        override fun onSdpAnswer(message: AwsEvent) {
            Logger.d("Received SDP answer ($deviceId)", "StreamingClient")
            val sdpAnswer = SessionDescription(SessionDescription.Type.ANSWER, message.parseSdpEvent())
            localPeer?.setRemoteDescription(KinesisVideoSdpObserver(), sdpAnswer)
            // Registers the local peer under the answering sender, so this sender's later
            // candidates bypass the queue.
            peerConnectionFoundMap[message.senderClientId] = localPeer
            handlePendingIceCandidates(message.senderClientId)
        }

        override fun onIceCandidate(message: AwsEvent) {
            Logger.d("Received ICE candidate ($deviceId)", "StreamingClient")
            // A candidate that cannot be parsed emits FAILED instead of being dropped silently.
            message.parseIceCandidate()?.let { iceCandidate ->
                checkAndAddIceCandidate(message, iceCandidate)
            } ?: run {
                if (_status.value !is StreamStatus.FAILED) {
                    _status.tryEmit(StreamStatus.FAILED("Failed to parse ice candidate"))
                }
            }
        }

        override fun onError(message: AwsEvent) {
            if (_status.value !is StreamStatus.FAILED) {
                Logger.e(null, "Received error message ($deviceId)", "StreamingClient")
                _status.tryEmit(StreamStatus.FAILED("Received error message ($deviceId)"))
            }
        }

        // Websocket exceptions are ignored here; a stalled connection is caught by the timeout
        // instead.
        override fun onException(e: Exception, response: Response?) {}
    }

    /**
     * Publishes the first video track and keeps the first audio track. A stream without audio
     * leaves any earlier remoteAudioTrack in place.
     */
    private fun addRemoteStreamToPlayer() {
        mediaStream?.let {
            it.videoTracks?.firstOrNull()?.let { videoTrack ->
                _remoteVideoTrack.tryEmit(videoTrack)
            }

            it.audioTracks?.let { audioTracks ->
                audioTracks.firstOrNull()?.let { audioTrack ->
                    remoteAudioTrack = audioTrack
                }
            }
        }

        // Remote audio always starts muted, with the speaker flag false, until enableSpeaker(true)
        // is called.
        remoteAudioTrack?.setEnabled(false)
        _isSpeakerEnabled.tryEmit(false)
    }

    /**
     * Answers a received offer with audio and video receive constraints plus audio-processing
     * flags. Only onCreateSuccess is overridden, so a failed answer leaves status to the timeout.
     */
    private fun createSdpAnswer() {
        val sdpMediaConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }

        localPeer?.createAnswer(
            object : KinesisVideoSdpObserver() {
                override fun onCreateSuccess(sessionDescription: SessionDescription) {
                    super.onCreateSuccess(sessionDescription)

                    // Applies the answer locally, sends it to the offerer, then registers the peer
                    // and flushes that client's queued candidates.
                    localPeer?.setLocalDescription(KinesisVideoSdpObserver(), sessionDescription)
                    val answer = sessionDescription.createAnswerMessage(recipientClientId)
                    signalingClient?.sendSdpAnswer(answer)
                    peerConnectionFoundMap[recipientClientId] = localPeer
                    handlePendingIceCandidates(recipientClientId)
                }
            },
            sdpMediaConstraints,
        )
    }

    /**
     * Drains the queue in arrival order into the registered peer. With no peer stored, the
     * candidates are polled and discarded. The entry is always removed, so later candidates from
     * this client go straight to the peer.
     */
    private fun handlePendingIceCandidates(clientId: String) {
        val pendingIceCandidatesQueueByClientId = pendingIceCandidatesMap[clientId]
        while (pendingIceCandidatesQueueByClientId?.isEmpty() == false) {
            val iceCandidate = pendingIceCandidatesQueueByClientId.poll()
            peerConnectionFoundMap[clientId]?.addIceCandidate(iceCandidate)
        }
        pendingIceCandidatesMap.remove(clientId)
    }

    /**
     * Example: two candidates from client A that arrive before A's answer form a queue of two. The
     * answer then adds both in order, and a third candidate is added directly.
     */
    private fun checkAndAddIceCandidate(message: AwsEvent, iceCandidate: IceCandidate) {
        if (!peerConnectionFoundMap.containsKey(message.senderClientId)) {
            if (pendingIceCandidatesMap.containsKey(message.senderClientId)) {
                val pendingIceCandidatesQueueByClientId = pendingIceCandidatesMap[message.senderClientId]
                pendingIceCandidatesQueueByClientId?.let { queue ->
                    queue.add(iceCandidate)
                    // Writes back the same queue instance already in the map.
                    pendingIceCandidatesMap[message.senderClientId] = queue
                }
            } else {
                val pendingIceCandidatesQueueByClientId = LinkedList<IceCandidate>()
                pendingIceCandidatesQueueByClientId.add(iceCandidate)
                pendingIceCandidatesMap[message.senderClientId] = pendingIceCandidatesQueueByClientId
            }
        } else {
            peerConnectionFoundMap[message.senderClientId]?.addIceCandidate(iceCandidate)
        }
    }

    /**
     * Order matters: endpoints and ICE servers must exist before the websocket is opened and
     * initiateConnection starts the offer. A failure in setupEndpoints or setupIceServers only
     * emits FAILED, and the sequence continues.
     */
    private fun setupWebRTC() {
        // Turns off native WebRTC debug logging.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
        setupPlayer()
        setupEndpoints()
        setupIceServers()
        setupAudioManager()
        setupWSConnection()
    }

    internal abstract fun setupPlayer()

    /**
     * Each call posts another copy of timeoutRunnable.
     */
    private fun startTimeoutChecker() {
        // Gives the connection 20 seconds before timeoutRunnable runs
        timeoutHandler.postDelayed(timeoutRunnable, 20000)
    }

    internal abstract fun createSdpOffer()

    /**
     * Builds the peer with every collected ICE server. Continual gathering means onIceCandidate
     * can keep firing after the initial exchange. If the factory returns null, localPeer stays
     * null and the signaling handlers' localPeer calls do nothing.
     */
    internal fun setupLocalPeerConnection() {
        val rtcConfig = PeerConnection.RTCConfiguration(peerIceServers).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = PeerConnection.KeyType.ECDSA
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        peerConnectionFactory.createPeerConnection(
            rtcConfig,
            kvsPeerConnectionListener,
        )?.let {
            localPeer = it
            // The data channel is created on our side right away; onDataChannel may replace it
            // later.
            remoteDataChannel = localPeer?.createDataChannel("DataChannel", dataChannelInit)
            Logger.d("Data channel created ($deviceId)", "StreamingClient")
            // Local audio is attached to the peer during creation, so it is included in the
            // subclass's offer.
            enableLocalAudio()
        }
    }

    /**
     * Uses only the first channel info. Nothing happens when there is none: no socket, no status
     * change, no timeout.
     */
    private fun setupWSConnection() {
        streamingCredentials?.channelInfos?.firstOrNull()?.let {
            val viewerEndpoint = "$wssEndpoint?X-Amz-ChannelARN=${it.channelArn}&X-Amz-ClientId=$viewerClientId"
            val uri: URI = URI.create(viewerEndpoint)

            // Missing credential fields become empty strings and are signed as-is.
            val accessKeyId = streamingCredentials?.accessKeyId ?: ""
            val secretKey = streamingCredentials?.secretAccessKey ?: ""
            val sessionToken = streamingCredentials?.sessionToken ?: ""
            val region = streamingCredentials?.region ?: ""

            // Signs the full query URL with the current wall-clock time in milliseconds. The
            // signed URI becomes the websocket address.
            val signedUri = AwsV4Signer.sign(uri, accessKeyId, secretKey, sessionToken, region, Date().time)

            signalingClient = SignalingServiceWebSocketClient(
                deviceId,
                signedUri.toString(),
                signalingListener,
            )
            Logger.d("Signaling client created $deviceId", "StreamingClient")

            // Runs right after the client is constructed, so the isOpen check reflects the
            // socket's state at that moment.
            initiateConnection()
        }
    }

    private fun setupAudioManager() {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Example: a first channel with one ICE config of three URIs yields four servers, the regional
     * STUN entry plus three TURN entries sharing that config's username and password.
     */
    private fun setupIceServers() {
        peerIceServers.add(
            PeerConnection
                .IceServer.builder("stun:stun.kinesisvideo." + streamingCredentials?.region + ".amazonaws.com:443")
                .createIceServer(),
        )

        streamingCredentials?.channelInfos?.firstOrNull()?.iceConfig?.let { iceConfigs ->
            if (iceConfigs.isEmpty()) {
                // An empty or missing config list emits FAILED, but the STUN entry added above
                // stays.
                if (_status.value !is StreamStatus.FAILED) {
                    _status.tryEmit(StreamStatus.FAILED("No ice servers found $deviceId"))
                }
                return
            }

            for (iceConfig in iceConfigs) {
                for (uri in iceConfig.uris) {
                    val server = PeerConnection.IceServer.builder(
                        uri.replace("[", "").replace("]", ""),
                    )
                        .setUsername(iceConfig.username)
                        .setPassword(iceConfig.password)
                        .createIceServer()

                    peerIceServers.add(server)
                }
            }
        } ?: run {
            if (_status.value !is StreamStatus.FAILED) {
                _status.tryEmit(StreamStatus.FAILED("No ice servers found $deviceId"))
            }
        }
    }

    /**
     * Scans the first channel's endpoints and keeps the last one whose protocol is exactly "WSS".
     * If none matches, wssEndpoint stays null and no status is emitted.
     */
    private fun setupEndpoints() {
        streamingCredentials?.channelInfos?.firstOrNull()?.endpoints?.let { endpoints ->
            if (endpoints.isEmpty()) {
                if (_status.value !is StreamStatus.FAILED) {
                    _status.tryEmit(StreamStatus.FAILED("No endpoints found $deviceId"))
                }
                return
            }

            for (endpoint in endpoints) {
                if (endpoint.protocol == "WSS") {
                    wssEndpoint = endpoint.endpoint
                }
            }
        } ?: run {
            if (_status.value !is StreamStatus.FAILED) {
                _status.tryEmit(StreamStatus.FAILED("No endpoints found $deviceId"))
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun startStream() {
        player.value?.let { player ->
            remoteVideoTrack.value?.addSink(player)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun stopStream() {
        try {
            player.value?.let { player ->
                remoteVideoTrack.value?.removeSink(player)
            }

            sinks.forEach { sink ->
                remoteVideoTrack.value?.removeSink(sink)
                sink.release()
            }
        } catch (e: IllegalStateException) {
        }

        _hasLoadedStream.tryEmit(false)
        player.value?.release()
        _player.tryEmit(null)
    }

    /**
     * Extra renderers attached through addSink, tracked so stopStream can detach and release them.
     */
    internal val sinks = mutableListOf<TextureViewRenderer>()

    @Suppress("TooGenericExceptionCaught")
    fun addSink(player: TextureViewRenderer) {
        try {
            remoteVideoTrack.value?.addSink(player)
            sinks.add(player)
        } catch (e: IllegalStateException) {
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun removeSink(player: TextureViewRenderer) {
        try {
            remoteVideoTrack.value?.removeSink(player)
            sinks.remove(player)
        } catch (e: IllegalStateException) {
        }
    }

    internal abstract fun setUpLocalAudioTrack()
    internal abstract fun addStreamToLocalPeer()

    /**
     * Runs on the main looper 20 seconds after initiateConnection. It records a timeout only if no
     * failure was reported, then always calls close.
     */
    internal val timeoutRunnable = Runnable {
        if (_status.value !is StreamStatus.FAILED) {
            Logger.e(null, "StatusListener timed out. ($deviceId)", "StreamingClient")
            _status.tryEmit(StreamStatus.FAILED("StatusListener timed out."))
        }
        close()
    }

    /**
     * Sets CONNECTING, then launches the credential fetch on the IO scope, so setup proceeds
     * asynchronously after construction returns. The optional wake check runs alongside it.
     */
    init {
        Logger.d("Creating streaming client ($deviceId)", "StreamingClient")
        _status.tryEmit(StreamStatus.CONNECTING)
        getStreamingCredentials()
        if (needsWakeUp) {
            handleAwakeCheck({
                Logger.d("Device is awake ($deviceId)", "StreamingClient")
            }) { error ->
                if (_status.value !is StreamStatus.FAILED) {
                    Logger.e(null, error.message, "StreamingClient")
                    _status.tryEmit(StreamStatus.FAILED(error.message))
                }
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun close() {
        val isAudioManagerInitialized = this::audioManager.isInitialized
        scope.launch(Dispatchers.IO) {
            try {
                remoteDataChannel?.unregisterObserver()
                remoteDataChannel?.dispose()
                remoteDataChannel = null
            } catch (e: IllegalStateException) {
            }

            enableAudioStream(false)
            // enableSpeaker(false) also runs setOriginalAudioMode, which may set up audioManager
            // inside this coroutine.
            enableSpeaker(false)

            stopStream()

            try {
                localPeer?.close()
                signalingClient?.disconnect()
            } catch (e: IllegalStateException) {
            }

            if (isAudioManagerInitialized) {
                audioManager.mode = originalAudioMode
            }

            streamingCredentials = null
            wssEndpoint = null

            localPeer = null
            signalingClient = null

            _remoteVideoTrack.tryEmit(null)
            remoteAudioTrack = null
            mediaStream = null

            peerConnectionFoundMap.clear()
            pendingIceCandidatesMap.clear()
        }
    }

    /**
     * The local track is muted before it is added to the peer, so the microphone stays off until
     * enableAudioStream(true).
     */
    private fun enableLocalAudio() {
        setUpLocalAudioTrack()
        enableAudioStream(false)
        addStreamToLocalPeer()
    }

    internal abstract fun enableAudioStream(isEnabled: Boolean)

    @Suppress("TooGenericExceptionCaught")
    fun enableSpeaker(isEnabled: Boolean) {
        try {
            remoteAudioTrack?.let { audioTrack ->
                audioTrack.setEnabled(isEnabled)
            }
            _isSpeakerEnabled.tryEmit(isEnabled)
        } catch (e: IllegalStateException) {
        }

        if (isEnabled) {
            // Enabling saves the current audio mode and routes output to the built-in speaker on
            // Android 12 and later.
            setCommunicationAudioMode()
        } else {
            setOriginalAudioMode()
        }
    }

    /**
     * Sends a small JSON command naming this viewer, for example {"type": "audio", "action":
     * "speaker_on", "senderClientId": "<viewerClientId>"}.
     */
    fun sendAudioCommandOnDataChannel(isEnabled: Boolean) {
        val audioCommand = if (isEnabled) {
            """
            {"type": "audio", "action": "speaker_on", "senderClientId": "$viewerClientId"}
            """.trimIndent()
        } else {
            """
            {"type": "audio", "action": "speaker_off", "senderClientId": "$viewerClientId"}
            """.trimIndent()
        }
        // The false flag sends the bytes as a text message. The channel's state is not checked
        // here.
        remoteDataChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(audioCommand.toByteArray(Charsets.UTF_8)), false))
        Logger.d("Sent audio command on data channel: $audioCommand ($deviceId)", "StreamingClient")
    }

    private fun setOriginalAudioMode() {
        // Sets up the manager on demand, because enableSpeaker can run before setupWebRTC has done
        // so.
        if (!::audioManager.isInitialized) {
            setupAudioManager()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Clearing the communication device hands the routing back to the system.
            audioManager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }
    }

    private fun setCommunicationAudioMode() {
        if (!::audioManager.isInitialized) {
            setupAudioManager()
        }
        // Captured before any routing change, so close can put the mode back.
        originalAudioMode = audioManager.mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let {
                audioManager.clearCommunicationDevice()
                audioManager.setCommunicationDevice(it)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun sendOverDataChannel(data: String) {
        Logger.d("Sending data over data channel: $data ($deviceId)", "StreamingClient")
        try {
            if (remoteDataChannel != null && remoteDataChannel?.state() == DataChannel.State.OPEN) {
                remoteDataChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(data.toByteArray(Charsets.UTF_8)), false))
            }
        } catch (e: IllegalStateException) {
            Logger.d(
                "Data channel is not open yet, cannot send data: ${e.message} ($deviceId)",
                "StreamingClient",
            )
        }
    }
}
