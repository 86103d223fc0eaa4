// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

/** Makes video decoders. */
public interface VideoDecoderFactory {
    /** A decoder for the codec, or null if there is none. */
    VideoDecoder createDecoder(VideoCodecInfo codecInfo);

    VideoCodecInfo[] getSupportedCodecs();
}
