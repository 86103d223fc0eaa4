package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.domain.Logger
import fennorel.webrtc.SdpObserver
import fennorel.webrtc.SessionDescription

private const val TAG: String = "KinesisVideoSdpObserver"

/**
 * An SdpObserver that only logs. Callers subclass it for the results they act on; failures are
 * left to the stream's timeout.
 */
internal open class KinesisVideoSdpObserver : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        Logger.d("SDP created: ${sessionDescription.type}", TAG)
    }

    override fun onSetSuccess() {
        Logger.d("SDP set", TAG)
    }

    override fun onCreateFailure(error: String) {
        Logger.e("SDP create failed: $error", TAG)
    }

    override fun onSetFailure(error: String) {
        Logger.e("SDP set failed: $error", TAG)
    }
}
