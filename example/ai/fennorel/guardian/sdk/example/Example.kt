/*
 * The SDK's example, run by the README's command under Robolectric, which is the SDK's host here.
 * It does the app's part and no more: Android's HttpURLConnection for http URLs, WorkManager and
 * the logger; it starts the cloud stand-in, initializes the SDK, signs up and logs in, and uses a
 * few services, printing what comes back.
 */
package ai.fennorel.guardian.sdk.example

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.entity.request.CreateUserRequest
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.stubs.CloudStandIn
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {
    private val user = """{"id":"u1","email":"ada@example.com","country":"US",
        "name":{"first":"Ada","last":"Lovelace"}}"""

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
        // WorkManager's test set-up: its AAR's resources, which WorkManager.initialize reads, are
        // not on a Maven class path.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        Logger.init(context, isDebug = true)

        val cloud = CloudStandIn()
            .route("POST", "atlas/users", user)
            .route("GET", "atlas/users", user)
            .route("GET", "atlas/spaces", """[{"id":"s1","name":"Home","owner":"u1","role":"owner"}]""")
            .route("GET", "atlas/spaces/s1/devices", """{"items":[{"id":"d1","name":"Porch"}],"total_count":1}""")
            .start()
        System.setProperty("fennorel.baseUrl", cloud.baseUrl)

        FennoRel.initialize(context, "partner-1", "client-1", "device-1", "session-1")
        val users = FennoRel.userServices

        call("signup") { done ->
            users.signup(CreateUserRequest("ada@example.com", "en", "secret-pw"), { done("user ${it.id}") }, { done(it) })
        }
        // The user opens the verification link; with the sign-in stand-in that is its hook.
        Firebase.auth.markEmailVerified("ada@example.com")
        call("login") { done ->
            users.login("ada@example.com", "secret-pw", { done("${it.name.first} ${it.name.last}") }, { done(it) })
        }
        call("spaces") { done ->
            FennoRel.spaceServices.getSpaces({ spaces -> done(spaces.map { it.name }) }, { done(it) })
        }
        call("devices") { done ->
            FennoRel.deviceServices.getDevices("s1", { devices -> done(devices.map { it.name }) }, { done(it) })
        }
        call("amazon listing (no route: the stand-in's 404)") { done ->
            FennoRel.globalServices.getAmazonListing({ done(it) }, { done(it) })
        }
        cloud.close()
    }

    private fun call(name: String, block: (done: (Any?) -> Unit) -> Unit) {
        val latch = CountDownLatch(1)
        block { println("$name -> $it"); latch.countDown() }
        check(latch.await(10, TimeUnit.SECONDS)) { "$name: no answer" }
    }
}
