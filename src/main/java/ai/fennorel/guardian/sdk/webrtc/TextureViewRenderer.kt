package ai.fennorel.guardian.sdk.webrtc

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import fennorel.webrtc.EglBase
import fennorel.webrtc.EglRenderer
import fennorel.webrtc.GlRectDrawer
import fennorel.webrtc.RendererCommon
import fennorel.webrtc.ThreadUtils
import fennorel.webrtc.VideoFrame
import fennorel.webrtc.VideoSink
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CountDownLatch

private const val MAX_BITMAP_QUALITY = 100

/**
 * A TextureView that can be used for rendering EGL.
 */
abstract class TextureViewRenderer(
    context: Context
) : TextureView(context), VideoSink, TextureView.SurfaceTextureListener {
    /**
     * Created in init, but it draws only after initialize() has run and a surface texture exists.
     */
    private val eglRenderer: EglRenderer
    var rendererEvents: RendererCommon.RendererEvents? = null

    private var isFirstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0
    private var rendererInterface: RendererInterface? = null

    // Posts tasks to the main thread,
    // when we want to update the UI (the device screen).
    private val uiThreadHandler = Handler(Looper.getMainLooper())

    init {
        eglRenderer = EglRenderer("TextureViewRenderer")
        setSurfaceTextureListener(this)
    }

    fun initialize(
        sharedContext: EglBase.Context,
        rendererEvents: RendererCommon.RendererEvents?
    ) {
        // Throws unless called on the main thread, so the EGL context is set up from the UI
        // thread.
        ThreadUtils.checkIsOnMainThread()
        this.rendererEvents = rendererEvents
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    /**
     * Note: As the surface texture is created, allow to
     * draw frames to the surface.
     * @ref surfaceTextureListener
     */
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // Frames reach the screen only after this EGL surface exists.
        eglRenderer.createEglSurface(surface)
    }

    /**
     * Note: As the surface texture is destroyed, release the EGL surface
     * and wait until it is released.
     * @ref surfaceTextureListener
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Blocks until the render thread has released the EGL surface, so the texture is not freed
        // while still in use. Returning true lets the TextureView release it.
        val completionFlag = CountDownLatch(1)
        eglRenderer.releaseEglSurface(Runnable(completionFlag::countDown))
        ThreadUtils.awaitUninterruptibly(completionFlag)
        return true
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        eglRenderer.setLayoutAspectRatio(rotatedFrameWidth.toFloat() / rotatedFrameHeight)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /**
     * Get the last frame of the stream as an Image.
     * @return Image (Bitmap) of the last frame.
     */
    fun getLastFrame(): Bitmap? {
        return bitmap
    }

    /**
     * The VideoSink interface callback function. This function will
     * be called for new frames.
     */
    override fun onFrame(frame: VideoFrame?) {
        // Zero-sized frames are dropped here. This keeps the stored frame height non-zero for the
        // aspect ratio division.
        if (frame == null || frame.rotatedWidth == 0 || frame.rotatedHeight == 0 ||
            frame.buffer.width == 0 || frame.buffer.height == 0) {
            return
        }
        eglRenderer.onFrame(frame)
        updateFrameData(frame)
    }

    private fun updateFrameData(videoFrame: VideoFrame?) {
        if (videoFrame == null) return

        // Fires the first-frame event once per renderer instance, because the flag is never reset.
        if (!isFirstFrameRendered) {
            rendererEvents?.onFirstFrameRendered()
            isFirstFrameRendered = true
        }

        // The layout ratio changes only when size or rotation changes. For example, 1280x720
        // rotated 90 gives 720x1280 and a ratio of 0.5625. The update is posted to the main
        // thread.
        if (videoFrame.rotatedWidth != rotatedFrameWidth ||
            videoFrame.rotatedHeight != rotatedFrameHeight ||
            videoFrame.rotation != frameRotation) {
            rotatedFrameWidth = videoFrame.rotatedWidth
            rotatedFrameHeight = videoFrame.rotatedHeight
            frameRotation = videoFrame.rotation
            uiThreadHandler.post {
                eglRenderer.setLayoutAspectRatio(
                    rotatedFrameWidth.toFloat() / rotatedFrameHeight
                )
            }
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (right - left != 0 && bottom - top != 0) return
    }
     fun setListener(listener: RendererInterface) {
        rendererInterface = listener
    }

    fun saveSnapShot(fileName: String,
                     shouldInterpolate: Boolean,
                     minMp: Int,
                     minWidth: Int,
                     minHeight: Int,
                     context: Context,
                     path: String, saveListener: (Boolean) -> Unit) {
        try {
            var snapshotWidth = rotatedFrameWidth
            var snapshotHeight = rotatedFrameHeight
            // minMp is compared as a raw pixel count. For example, 640x360 = 230400, which is at
            // most 300000, so with interpolation on the output becomes minWidth x minHeight.
            if (snapshotWidth * snapshotHeight <= minMp && shouldInterpolate) {
                snapshotWidth = minWidth
                snapshotHeight = minHeight
            }
            // TextureView.getBitmap returns a fresh copy of the current content, or null when
            // there is no surface. Before the first frame there is no frame to save.
            if (bitmap != null && isFirstFrameRendered) {
                val bitmap = bitmap!!
                saveListener(saveBitmapToGallery(context, bitmap, path, fileName, snapshotWidth, snapshotHeight))
            } else {
                saveListener(false)
            }
        } catch (e: IllegalStateException) {
            saveListener(false)
        }
    }

    /**
     * Writes a JPEG at quality 100 into MediaStore images under the relative path, with ".jpeg"
     * appended to the name. Returns false, and nothing is written, if insert or openOutputStream
     * returns null, or if the JPEG cannot be written.
     */
    private fun saveBitmapToGallery(context: Context, bitmap: Bitmap, path: String, fileName: String, snapshotWidth: Int, snapshotHeight: Int): Boolean {
        try {
            // The output is exactly snapshotWidth x snapshotHeight, whatever the source aspect
            // ratio.
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, snapshotWidth, snapshotHeight, true)

            val contentResolver = context.contentResolver
            val contentValues = ContentValues()
            val imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            contentValues.apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$fileName.jpeg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, path)
            }
            val uri = contentResolver.insert(imageCollection, contentValues)

            if (uri != null) {
                val outputStream = contentResolver.openOutputStream(uri)

                // use closes the stream even if compress throws.
                return outputStream?.use {
                    val written = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, MAX_BITMAP_QUALITY, it)
                    it.flush()
                    written
                } == true
            }

        } catch (e: IOException) {
        } catch (e: FileNotFoundException) {
        }
        return false
    }

    /**
     * Release all resources that the renderer allocated.
     */
    fun release() {
        eglRenderer.release()
        releasePointerCapture()
    }
}
