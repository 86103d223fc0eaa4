/*
 * Builds software video decoders: SoftwareVideoDecoderFactory is tried first, and only when it
 * returns null is the PlatformSoftwareVideoDecoderFactory, built with the given EGL context, asked
 * instead.
 */
package ai.fennorel.guardian.sdk.webrtc.factory

import fennorel.webrtc.EglBase
import fennorel.webrtc.PlatformSoftwareVideoDecoderFactory
import fennorel.webrtc.SoftwareVideoDecoderFactory
import fennorel.webrtc.VideoCodecInfo
import fennorel.webrtc.VideoDecoder
import fennorel.webrtc.VideoDecoderFactory

class SoftwareOnlyVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory {
    private val softwareDecoderFactory: VideoDecoderFactory = SoftwareVideoDecoderFactory()
    private var platformSoftwareVideoDecoderFactory: VideoDecoderFactory? = null

    init {
        platformSoftwareVideoDecoderFactory = PlatformSoftwareVideoDecoderFactory(eglContext)
    }

    override fun createDecoder(codecInfo: VideoCodecInfo): VideoDecoder? {
        var softwareDecoder = softwareDecoderFactory.createDecoder(codecInfo)
        // If both factories return null, null is returned and the caller must handle it.
        if (softwareDecoder == null && platformSoftwareVideoDecoderFactory != null) {
            softwareDecoder = platformSoftwareVideoDecoderFactory!!.createDecoder(codecInfo)
        }
        return softwareDecoder
    }

    /**
     * Only the first factory's codecs are listed; codecs known only to the platform factory are
     * left out.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo?> {
        val supportedCodecs = ArrayList<VideoCodecInfo?>()
        supportedCodecs.addAll(softwareDecoderFactory.getSupportedCodecs())
        return supportedCodecs.toTypedArray()
    }
}
