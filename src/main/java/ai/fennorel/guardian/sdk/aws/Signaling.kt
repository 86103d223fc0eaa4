package ai.fennorel.guardian.sdk.aws

import ai.fennorel.guardian.sdk.data.entity.aws.AwsEvent
import okhttp3.Response

/**
 * What the signaling channel reports: the remote side's offers, answers and ICE candidates, its
 * error messages, and failures of the websocket itself.
 */
internal interface Signaling {
    fun onSdpOffer(message: AwsEvent)

    fun onSdpAnswer(message: AwsEvent)

    fun onIceCandidate(message: AwsEvent)

    fun onError(message: AwsEvent)

    fun onException(e: Exception, response: Response?)
}
