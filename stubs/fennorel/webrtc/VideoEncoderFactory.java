// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

/** Makes video encoders; the stand-in encodes nothing. */
public interface VideoEncoderFactory {
}
