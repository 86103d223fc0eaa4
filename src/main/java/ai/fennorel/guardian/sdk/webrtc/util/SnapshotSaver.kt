package ai.fennorel.guardian.sdk.webrtc.util

import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.webrtc.TextureViewRenderer
import android.content.Context

/**
 * Class responsible for saving snapshots from video streams in sink views.
 * It asks each sink in turn to save a snapshot until one of them succeeds.
 *
 * @param sinks List of TextureViewRenderer objects that represent the video streams.
 * @param fileName The name used for the saved image files.
 * @param shouldInterpolate Flag indicating whether to interpolate the saved frames.
 * @param minMp The minimum megapixel value passed to the sink.
 * @param minWidth The minimum width passed to the sink.
 * @param minHeight The minimum height passed to the sink.
 * @param context The context passed to the sink.
 * @param appPicturesPath The path where the application saves its pictures.
 * @param saveListener A callback function invoked when a sink has saved the snapshot successfully.
 */
class SnapshotSaver(
    sinks: List<TextureViewRenderer>,
    private val fileName: String,
    private val shouldInterpolate: Boolean,
    private val minMp: Int,
    private val minWidth: Int,
    private val minHeight: Int,
    private val context: Context,
    private val appPicturesPath: String,
    private val saveListener: (Boolean) -> Unit
) {
    /**
     * Created once per instance, so each sink is tried at most once; calling start() again resumes
     * after the last sink tried.
     */
    private val sinksIterator = sinks.iterator()

    fun start() {
        Logger.d("Starting snapshot saving process for $fileName", "SnapshotSaver")
        processNext()
    }

    private fun processNext() {
        // When the sinks are used up, including an empty list, this returns without calling
        // saveListener, so it is never invoked with false.
        if (!sinksIterator.hasNext()) {
            return
        }

        Logger.d("ProcessingNext", "SnapshotSaver")
        val nextSink = sinksIterator.next()
        nextSink.saveSnapShot(fileName, shouldInterpolate, minMp, minWidth, minHeight, context, appPicturesPath) {
            Logger.d("Listener $it", "SnapshotSaver")
            if (it) {
                saveListener(true)
            } else {
                // The next sink is asked only after this one reports failure, so saves run one at
                // a time, in list order.
                processNext()
            }
        }
    }
}
