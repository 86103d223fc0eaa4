// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import android.opengl.EGL14;

/** Holds an EGL context for renderers and codecs to share; the stand-in creates no real context. */
public class EglBase {
    /** A shared context handle. */
    public interface Context {}

    /** RGB 8-8-8 for OpenGL ES 2, without alpha or depth. */
    public static final int[] CONFIG_PLAIN = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE
    };

    private final Context eglBaseContext = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
