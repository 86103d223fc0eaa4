package ai.fennorel.guardian.sdk.webrtc.util

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    /**
     * Runs the block on the main (UI) thread: at once when called there, otherwise posted to the
     * main looper.
     */
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
