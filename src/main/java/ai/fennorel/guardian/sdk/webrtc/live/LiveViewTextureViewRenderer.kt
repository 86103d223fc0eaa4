package ai.fennorel.guardian.sdk.webrtc.live

import ai.fennorel.guardian.sdk.webrtc.TextureViewRenderer
import android.content.Context

/**
 * The view a LiveStreamClient renders its live video into.
 */
class LiveViewTextureViewRenderer(context: Context) : TextureViewRenderer(context)
