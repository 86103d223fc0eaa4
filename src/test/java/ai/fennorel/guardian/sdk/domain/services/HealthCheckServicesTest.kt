/*
 * Checks that the health-check service reached through inject() pings GET atlas/ping and reports
 * success as Unit. Once the ping is rerouted to a 503, the error callback gets an ApiError with
 * code 503 and a fixed message, not the server's text.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** FennoRel publishes no field for it: an app reaches the registered HealthCheckServices through inject(). */
class HealthCheckServicesTest : SdkTestBase() {
    private val health: HealthCheckServices by inject()

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/ping", """{"status":"ok"}""")
    }

    @Test
    fun checkPhoneNetwork() {
        // The success lambda hands Unit to done, so an equal Unit means onSuccess fired.
        assertEquals(Unit, await<Any> { done -> health.checkPhoneNetwork({ done(Unit) }, done) })
        assertNotNull(cloud.last("GET", "atlas/ping"))
    }

    @Test
    fun healthCheck() {
        assertEquals(Unit, await<Any> { done -> health.healthCheck({ done(Unit) }, done) })
        // This route takes over from the one set in routes(), so the next call fails.
        cloud.route("GET", "atlas/ping", """{"code":"503","message":"Down for maintenance"}""", status = 503)
        assertEquals(ApiError("503", "Oops Something went wrong."), await<Any> { done -> health.healthCheck({ done(Unit) }, done) })
    }
}
