/*
 * Plays back recordings stored on a device's SD card over WebRTC and exposes the playback state as
 * observable flows. createSdpOffer builds a receive-only offer that carries the requested time
 * range and registers a data channel observer. Once the channel opens, the client asks for media
 * info. The reply's version decides whether a timeline, speaker support, the seek format and
 * playback_end handling are used. After that, play, pause and seek go out as small JSON commands,
 * and device replies such as acks, timestamps and end notices update the flows.
 */
package ai.fennorel.guardian.sdk.webrtc.sdcard

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.aws.KinesisVideoSdpObserver
import ai.fennorel.guardian.sdk.data.entity.PlaybackEvent
import ai.fennorel.guardian.sdk.data.entity.aws.AwsMessage
import ai.fennorel.guardian.sdk.data.entity.aws.StreamStatus
import ai.fennorel.guardian.sdk.data.enums.StreamType
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.extension.createPlaybackOfferMessage
import ai.fennorel.guardian.sdk.webrtc.RendererInterface
import ai.fennorel.guardian.sdk.webrtc.StreamingClient
import ai.fennorel.guardian.sdk.webrtc.util.ThreadUtils
import fennorel.webrtc.DataChannel
import fennorel.webrtc.MediaConstraints
import fennorel.webrtc.RendererCommon
import fennorel.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * startTime and endTime are epoch seconds, since every time helper reads them with
 * Instant.ofEpochSecond; streamType is nullable and is passed as-is into the offer message.
 */
internal class SDCardPlaybackClient(
    spaceId: String,
    deviceId: String,
    needsWakeUp: Boolean,
    private val startTime: Long,
    private val endTime: Long,
    private val streamType: StreamType? = StreamType.MAINSTREAM,
) : StreamingClient(
    spaceId = spaceId,
    deviceId = deviceId,
    needsWakeUp = needsWakeUp,
) {
    /**
     * This client only receives media (the offer asks to receive audio and video), so the local
     * audio, local stream and audio toggle hooks stay empty.
     */
    override fun setUpLocalAudioTrack() {
        // NOTE: Nothing on this case
    }

    override fun addStreamToLocalPeer() {
        // NOTE: Nothing on this case
    }

    override fun enableAudioStream(isEnabled: Boolean) {
        // NOTE: Nothing on this case
    }

    /**
     * Resetting does nothing here, so all playback flows keep their last values.
     */
    override fun resetClient() {
        // NOTE: Nothing on this case
    }

    /**
     * Set true by play() and by the first rendered frame; set false by pause() and by a
     * playback_end message.
     */
    private val _isPlaying: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Holds device timestamps from ts_timestamp messages, plus the target of a version 2+ seek.
     */
    private val _currentTime: MutableStateFlow<Long> = MutableStateFlow(0)
    val currentTime: StateFlow<Long> = _currentTime.asStateFlow()

    private val _supportsTimeLine: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val supportsTimeLine: StateFlow<Boolean> = _supportsTimeLine.asStateFlow()

    private val _supportsSpeaker: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val supportsSpeaker: StateFlow<Boolean> = _supportsSpeaker.asStateFlow()

    /**
     * null means cleared or not yet known, while an empty list means media info reported no
     * recordings.
     */
    private val _timeLine: MutableStateFlow<List<PlaybackEvent>?> = MutableStateFlow(null)
    val timeLine: StateFlow<List<PlaybackEvent>?> = _timeLine.asStateFlow()

    /**
     * _seeking, _playing and _pausing are in-flight flags: the command methods raise them, and the
     * matching playback_ack clears them.
     */
    private val _seeking: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val seeking: StateFlow<Boolean> = _seeking.asStateFlow()

    private val _playing: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    private val _pausing: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val pausing: StateFlow<Boolean> = _pausing.asStateFlow()

    private val _firstEventTime: MutableStateFlow<Long> = MutableStateFlow(0)
    val firstEventTime: StateFlow<Long> = _firstEventTime.asStateFlow()

    /**
     * Set only when version is 2 or more; seek() clears it.
     */
    private val _playbackEnded: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val playbackEnded: StateFlow<Boolean> = _playbackEnded.asStateFlow()

    /**
     * Once set true, nothing in this class sets it back to false.
     */
    private val _noMorePlaybackData: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val noMorePlaybackData: StateFlow<Boolean> = _noMorePlaybackData.asStateFlow()

    /**
     * Stays 1 until a media_info reply carrying a version arrives; it then gates the timeline,
     * speaker, seek format and playback_end handling.
     */
    private var version: Int = 1
    /**
     * Starts at 0, so before any seek every positive timestamp is accepted.
     */
    private var lastSeekTime: Long = 0

    override fun createSdpOffer() {
        val sdpMediaConstraints: MediaConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        // The observer is registered through a null-safe call, so if remoteDataChannel is null
        // here no data channel messages are ever handled.
        setupLocalPeerConnection()
        setUpDataChannel()
        localPeer?.createOffer(
            object : KinesisVideoSdpObserver() {
                override fun onCreateSuccess(sessionDescription: SessionDescription) {
                    super.onCreateSuccess(sessionDescription)
                    localPeer?.setLocalDescription(KinesisVideoSdpObserver(), sessionDescription)
                    // The end bound is stretched to the last second of endTime's local day, e.g.
                    // an endTime at 14:30 becomes 23:59:59 of that day.
                    val sdpOfferMessage: AwsMessage = sessionDescription.createPlaybackOfferMessage(
                        viewerClientId,
                        startTime,
                        getEndOfDay(endTime),
                        streamType,
                    )
                    // If signaling is not open, the offer is dropped with no retry.
                    if (signalingClient?.isOpen() == true) signalingClient?.sendSdpOffer(sdpOfferMessage)
                }
            },
            sdpMediaConstraints
        )
    }

    private fun setUpDataChannel() {
        remoteDataChannel?.registerObserver(
            object : DataChannel.Observer {
                override fun onBufferedAmountChange(bufferedAmount: Long) {
                    // NOTE: Ignore
                }

                // Every transition to OPEN sends a new media_info request for the constructor's
                // range.
                override fun onStateChange() {
                    Logger.d("onStateChange ${remoteDataChannel?.state()}", "SDCardPlaybackClient")
                    if (remoteDataChannel?.state() == DataChannel.State.OPEN) {
                        requestMediaInfo(startTime, endTime)
                    }
                }

                // Copies the remaining bytes, decodes them as UTF-8 and parses JSON; a payload
                // that is not a JSON object makes JSONObject throw a JSONException.
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val byteBuffer: ByteBuffer = buffer.data
                    val bytes = ByteArray(byteBuffer.remaining())
                    byteBuffer.get(bytes)
                    val jsonObject = JSONObject(String(bytes, Charset.forName("UTF-8")))
                    Logger.d("Received message on data channel $jsonObject", "SDCardPlaybackClient")
                    parseDataChannelMessage(jsonObject)
                }

            }
        )
    }

    /**
     * Both "action" and "type" are required, or getString throws; unknown types are ignored.
     */
    private fun parseDataChannelMessage(jsonObject: JSONObject) {
        val action = jsonObject.getString("action")
        val type = jsonObject.getString("type")

        when (type) {
            "playback" -> handlePlaybackType(jsonObject, action)
            "playback_ack" -> handlePlaybackAck(action)
        }
    }

    /**
     * Clears the in-flight flag raised by the matching command; unknown actions are ignored.
     */
    private fun handlePlaybackAck(action: String) {
        when (action) {
            "play" -> _playing.tryEmit(false)
            "pause" -> _pausing.tryEmit(false)
            "seek" -> _seeking.tryEmit(false)
        }
    }

    private fun handlePlaybackType(jsonObject: JSONObject, action: String) {
        when (action) {
            "ts_timestamp" -> {
                val currentTime: Long = jsonObject.getLong("ts_pb_tstmp")
                // Drops timestamps at or before the last seek target, e.g. with lastSeekTime 1000
                // a report of 990 or 1000 is ignored and 1005 is shown, so stale positions from
                // before the seek cannot jump the time back.
                if (currentTime > lastSeekTime) {
                    _currentTime.tryEmit(currentTime)
                }
            }
            "media_info_start_time" -> _firstEventTime.tryEmit(jsonObject.getLong("start_time"))
            "playback_end" -> {
                // Below version 2 the end only stops the playing state and never raises
                // playbackEnded.
                if (version >= 2) {
                    _playbackEnded.tryEmit(true)
                }
                _isPlaying.tryEmit(false)
            }
            "no_more_playback_data" -> _noMorePlaybackData.tryEmit(true)
            "media_info" -> parseMediaInfo(jsonObject)
        }
    }

    private fun parseMediaInfo(jsonObject: JSONObject) {
        Logger.d("parseMediaInfo: $jsonObject", "SDCardPlaybackClient")
        if (jsonObject.has("version")) {
            // version arrives as a string; a value that is not numeric makes toInt throw. For
            // example, version 3 enables both the timeline and speaker, while version 2 enables
            // only the timeline.
            version = jsonObject.getString("version").toInt()
            _supportsTimeLine.tryEmit(version >= 2)
            _supportsSpeaker.tryEmit(version >= 3)
            if (version >= 2) {
                // The SD card start time is requested only for version 2+, and its reply fills
                // firstEventTime.
                requestSDCardStartTime()
                val list: JSONArray = jsonObject.getJSONArray("list")
                // StateFlow skips a value equal to its current one. Passing through null first
                // makes collectors see a fresh empty timeline even when the previous value was
                // already empty.
                if (list.length() == 0) {
                    // Clear the timeline first, then publish an empty one after a short delay
                    scope.launch(Dispatchers.IO) {
                        _timeLine.tryEmit(null)
                        delay(200)
                        _timeLine.tryEmit(emptyList())
                    }
                } else {
                    // Each entry must have numeric "start" and "end", and "list" itself must
                    // exist, or a JSONException is thrown.
                    val events: MutableList<PlaybackEvent> = mutableListOf()
                    for (i in 0 until list.length()) {
                        val event = list.getJSONObject(i)
                        val start: Long = event.getLong("start")
                        val end: Long = event.getLong("end")
                        val currentPlaybackEvent = PlaybackEvent(
                            start = start,
                            end = end
                        )
                        events.add(currentPlaybackEvent)
                    }
                    _timeLine.tryEmit(events)
                }
            }
        } else {
            // Without a version field, version keeps its previous value, and the timeline is
            // disabled and published as empty.
            _supportsTimeLine.tryEmit(false)
            _timeLine.tryEmit(emptyList())
        }
    }

    override fun setupPlayer() {
        // Renderer work runs on the UI thread, and the null check means the renderer is created
        // and set up only once.
        ThreadUtils.runOnUiThread {
            if (player.value == null) {
                _player.tryEmit(SdCardTextureViewRenderer(context))
                _player.value?.setListener(object : RendererInterface {
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        rotateRenderer(videoWidth, videoHeight, rotation)
                    }

                    override fun onFirstFrameRendered() {
                        // NOTE: Do nothing
                    }
                })
                _player.value?.initialize(
                    FennoRel.rootEglBase.eglBaseContext,
                    object : RendererCommon.RendererEvents {
                        // The first decoded frame marks the stream as loaded and started, and
                        // cancels the pending timeout runnable.
                        override fun onFirstFrameRendered() {
                            Logger.d("onFirstFrameRendered")
                            _isPlaying.tryEmit(true)
                            _hasLoadedStream.tryEmit(true)
                            _status.tryEmit(StreamStatus.STARTED)
                            timeoutHandler.removeCallbacks(timeoutRunnable)
                        }

                        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        }
                    }
                )
            }
        }
    }

    private fun requestSDCardStartTime() {
        val rawString = """
      {"type": "playback", "action": "media_info_start_time", "senderClientId": "$viewerClientId"}
    """

        // trimIndent removes the shared indentation and the blank first and last lines, so a
        // single-line JSON string is sent.
        val formattedString = rawString.trimIndent()
        sendOverDataChannel(formattedString)
        Logger.d("requestSDCardStartTime: $formattedString", "SDCardPlaybackClient")
    }

    fun seek(start: Long) {
        // lastSeekTime is updated before anything is sent, so timestamps from the old position are
        // filtered out from this point on.
        lastSeekTime = start
        _seeking.tryEmit(true)
        _playbackEnded.tryEmit(false)
        if (version >= 2) {
            // The version 2+ form adds end_time as the end of the target's local day, e.g. a seek
            // to 09:10 sends 23:59:59 of that day.
            val rawString = """
        {"type": "playback", "action": "seek","time": $start, "end_time": ${getEndOfDay(start)},
         "senderClientId": "$viewerClientId"}
      """

            val formattedString = rawString.trimIndent()
            sendOverDataChannel(formattedString)
            // The position is shown at the target right away rather than waiting for a device
            // timestamp; the version 1 path leaves currentTime unchanged.
            _currentTime.tryEmit(start)
            Logger.d("seek: $formattedString", "SDCardPlaybackClient")
        } else {
            seekV1(start)
        }
    }

    /**
     * The version 1 seek carries only the target time, with no end bound.
     */
    private fun seekV1(start: Long) {
        val rawString = """
      {"type": "playback", "action": "seek","time": $start, "senderClientId": "$viewerClientId"}
    """

        val formattedString = rawString.trimIndent()
        sendOverDataChannel(formattedString)
        Logger.d("seekV1: $formattedString", "SDCardPlaybackClient")
    }

    fun play() {
        // _isPlaying turns true as soon as the command is sent, without waiting for the ack; only
        // _playing waits for the ack.
        _playing.tryEmit(true)
        val rawString = """
      {"type":"playback", "action": "play", "senderClientId":"$viewerClientId"}
    """

        val formattedString = rawString.trimIndent()
        sendOverDataChannel(formattedString)
        Logger.d("play: $formattedString", "SDCardPlaybackClient")
        _isPlaying.tryEmit(true)
    }

    fun pause() {
        // Like play(), the playing state changes before any ack arrives.
        _pausing.tryEmit(true)
        val rawString = """
      {"type": "playback", "action": "pause", "senderClientId": "$viewerClientId"}
    """

        val formattedString = rawString.trimIndent()
        sendOverDataChannel(formattedString)
        Logger.d("pause: $formattedString", "SDCardPlaybackClient")
        _isPlaying.tryEmit(false)
    }

    /**
     * Widens the range to whole local hours, e.g. a start at 10:17:05 is sent as 10:00:00 and an
     * end at 11:42:00 as 11:59:59.
     */
    fun requestMediaInfo(start: Long, end: Long) {
        val rawString = """
              {"type": "playback", "action": "media_info", "start_time":${startOfHour(start)}, "end_time":${
            endOfHour(
                end
            )
        }, "senderClientId": "$viewerClientId"}
            """

        val formattedString = rawString.trimIndent()
        sendOverDataChannel(formattedString)
        Logger.d("requestMediaInfo: $formattedString", "SDCardPlaybackClient")
    }

    fun keepAlive() {
        // Sends a wake_up message only for devices created with needsWakeUp; otherwise the call
        // does nothing.
        if (needsWakeUp) {
            val rawString: String = """
              {"type": "wake_up", "action": "live_start", "senderClientId": "$viewerClientId"}
              """.trimIndent()
            sendOverDataChannel(rawString)
            Logger.d("wake_up sent to remote data channel", "SDCardPlaybackClient")
        }
    }

    /**
     * Truncates to the hour in the system default zone, so the same input can give different
     * results on devices in different zones.
     */
    private fun startOfHour(epochSeconds: Long): Long {
        val instant = Instant.ofEpochSecond(epochSeconds)
        val zonedDateTime = instant.atZone(ZoneId.systemDefault())
        val startOfHour = zonedDateTime.withMinute(0).withSecond(0).withNano(0)
        return startOfHour.toEpochSecond()
    }

    private fun endOfHour(epochSeconds: Long): Long {
        val instant = Instant.ofEpochSecond(epochSeconds)
        val zonedDateTime = instant.atZone(ZoneId.systemDefault())
        // Goes to the next hour and back one second, e.g. 11:42:00 becomes 11:59:59 local.
        val endOfHour = zonedDateTime.withMinute(0).withSecond(0).withNano(0).plusHours(1).minusSeconds(1)
        return endOfHour.toEpochSecond()
    }

    private fun getEndOfDay(epochSeconds: Long): Long {
        val zoneId = ZoneId.systemDefault()
        val inputDate = Instant.ofEpochSecond(epochSeconds).atZone(zoneId).toLocalDate()
        // LocalTime.MAX is 23:59:59.999999999; toEpochSecond drops the fraction, so the result is
        // 23:59:59 local time on the input's date.
        val endOfDay = inputDate.atTime(LocalTime.MAX).atZone(zoneId)
        return endOfDay.toEpochSecond()
    }
}
