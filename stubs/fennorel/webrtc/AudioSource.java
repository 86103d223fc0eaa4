// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

/** Where a local audio track takes its sound from (the microphone). */
public class AudioSource {
    AudioSource() {}
}
