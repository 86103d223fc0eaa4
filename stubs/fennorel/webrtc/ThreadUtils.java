// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /** Throws unless called on the main thread. */
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /** Waits for the latch, going on waiting through interrupts; the interrupt is kept for later. */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
