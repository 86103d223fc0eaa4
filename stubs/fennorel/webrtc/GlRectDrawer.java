// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

/** Draws a frame as a rectangle; the stand-in never draws. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
}
