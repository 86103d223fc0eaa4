// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

/** The native library's logging; the stand-in has no native log, it keeps the level only. */
public class Logging {
    public enum Severity { LS_NONE }

    private static volatile Severity debugOutputSeverity;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }
}
