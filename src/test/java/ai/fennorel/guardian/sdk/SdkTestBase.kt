package ai.fennorel.guardian.sdk

import ai.fennorel.guardian.sdk.domain.di.core.resetInjector
import ai.fennorel.guardian.stubs.CloudStandIn
import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the host's part for a test: Android's own HttpURLConnection for http URLs (the JDK's, which
 * Robolectric leaves in place, refuses PATCH),
 * the cloud stand-in as the SDK's base URL, the test WorkManager, then FennoRel.initialize.
 * Routes a test needs before the start go in [routes].
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected lateinit var cloud: CloudStandIn
    protected val context: Application get() = RuntimeEnvironment.getApplication()

    protected open fun routes(cloud: CloudStandIn) = Unit

    @Before
    fun startSdk() {
        installUrlFactory()
        cloud = CloudStandIn()
        routes(cloud)
        cloud.start()
        System.setProperty("fennorel.baseUrl", cloud.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FennoRel.initialize(context, PARTNER_ID, CLIENT_ID, DEVICE_ID, SESSION_ID)
    }

    @After
    fun stopSdk() {
        resetInjector()
        System.clearProperty("fennorel.baseUrl")
        cloud.close()
    }

    /** Runs block with a callback that releases the wait, and returns what the callback got. */
    protected fun <R> await(seconds: Long = 10, block: (done: (R) -> Unit) -> Unit): R {
        val latch = CountDownLatch(1)
        var result: Any? = null
        block { result = it; latch.countDown() }
        check(latch.await(seconds, TimeUnit.SECONDS)) { "no callback within $seconds s" }
        @Suppress("UNCHECKED_CAST")
        return result as R
    }

    companion object {
        const val PARTNER_ID = "partner-1"
        const val CLIENT_ID = "client-1"
        const val DEVICE_ID = "device-1"
        const val SESSION_ID = "session-1"

        private fun installUrlFactory() {
            try {
                URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
            } catch (_: Error) {
                // set once per JVM; a later test class finds it in place
            }
        }
    }
}
