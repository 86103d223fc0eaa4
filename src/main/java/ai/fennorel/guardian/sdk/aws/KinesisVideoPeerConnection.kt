package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.domain.Logger
import fennorel.webrtc.DataChannel
import fennorel.webrtc.IceCandidate
import fennorel.webrtc.MediaStream
import fennorel.webrtc.PeerConnection

private const val TAG: String = "KinesisVideoPeerConnection"

/**
 * A PeerConnection.Observer that only logs. Callers subclass it for the events they act on.
 */
internal open class KinesisVideoPeerConnection : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        Logger.d("Signaling state: $newState", TAG)
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        Logger.d("ICE connection state: $iceConnectionState", TAG)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        Logger.d("Peer connection state: $newState", TAG)
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        Logger.d("Local ICE candidate: ${iceCandidate.sdp}", TAG)
    }

    override fun onAddStream(stream: MediaStream) {
        Logger.d("Remote stream added: ${stream.id}", TAG)
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        Logger.d("Remote data channel opened", TAG)
    }
}
