// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Draws frames onto an EGL surface. The stand-in draws nothing (Robolectric has no GL): frames are
 * taken and dropped, and surface release completes at once.
 */
public class EglRenderer {
    private final String name;
    private EglBase.Context sharedContext;
    private RendererCommon.GlDrawer drawer;
    private SurfaceTexture surface;
    private float layoutAspectRatio;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.sharedContext = sharedContext;
        this.drawer = drawer;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        this.surface = surfaceTexture;
    }

    /** Releases the surface, then runs completionCallback. */
    public void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        completionCallback.run();
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public void onFrame(VideoFrame frame) {
        // No GL here: the frame is not drawn.
    }

    public void release() {
        surface = null;
        drawer = null;
        sharedContext = null;
    }
}
