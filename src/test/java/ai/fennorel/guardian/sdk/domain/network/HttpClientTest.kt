/*
 * Drives the injected HttpClient against the CloudStandIn server that SdkTestBase provides, using
 * the answers registered in routes(). Each test sends an HttpRequest through send, then checks the
 * answer's code and body. Through cloud.last it also checks the query string the client actually
 * built. The cases cover path placeholder substitution, plain and OData query forms, passing error
 * answers back, and answering without a network call when offline.
 */
package ai.fennorel.guardian.sdk.domain.network

import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.Direction
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.OrderBy
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.stubs.CloudStandIn
import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HttpClientTest : SdkTestBase() {
    /**
     * A getter rather than a stored value, so the client is resolved from the injector's current
     * state on each use.
     */
    private val client: HttpClient get() = InjectorImpl.get(HttpClient::class.java.name)

    /**
     * These answers are registered for every test; a test may add more with cloud.route, as the
     * 304 case does.
     */
    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/spaces/s1/devices/d1", """{"id":"d1"}""")
        cloud.route("GET", "apollo/spaces/s1/timelapses", "[]")
        cloud.route("GET", "atlas/broken", """{"code":"40001","message":"Bad input"}""", status = 400)
    }

    /**
     * runBlocking runs the suspend call to completion, so tests can assert on its result directly.
     */
    private fun send(request: HttpRequest) = runBlocking { client.suspendExecuteRequest(request) }

    @Test
    fun buildsTheUrlFromPathsAndQueriesAndAnswersSuccess() {
        // Each {name} placeholder is filled from paths. EQ queries become name=value pairs joined
        // by & in list order, so include=all and limit=5 give include=all&limit=5.
        val response = send(
            HttpRequest(
                HttpMethod.GET, "atlas/spaces/{space_id}/devices/{device_id}", "DEVICE",
                paths = listOf("space_id" to "s1", "device_id" to "d1"),
                queries = listOf(Triple("include", Operand.EQ, "all"), Triple("limit", Operand.EQ, 5)),
            )
        )
        assertEquals(200, response.code)
        assertEquals("""{"id":"d1"}""", response.body)
        assertEquals("include=all&limit=5", cloud.last("GET", "atlas/spaces/s1/devices/d1")!!.query)
    }

    @Test
    fun buildsODataParameters() {
        send(
            HttpRequest(
                HttpMethod.GET, "apollo/spaces/{space_id}/timelapses", "TIMELAPSES",
                paths = listOf("space_id" to "s1"),
                queries = listOf(Triple("date", Operand.GTE, 10), Triple("date", Operand.LTE, 20)),
                supportsOData = true,
                orderBy = listOf(OrderBy("date", Direction.DESC)),
                top = 3,
            )
        )
        // With supportsOData, all queries fold into one filter joined by "and", GTE written as ge
        // and LTE as le. orderBy and top follow as their own parameters, so the two date bounds, a
        // DESC order and top 3 give the string below.
        assertEquals(
            "filter=date ge 10 and date le 20&orderby=date desc&top=3",
            cloud.last("GET", "apollo/spaces/s1/timelapses")!!.query
        )
    }

    @Test
    fun passesErrorAnswersOnAndAnswersOfflineWithoutCalling() {
        // A 400 answer comes back as a normal response carrying its code and error body; it is not
        // thrown.
        val error = send(HttpRequest(HttpMethod.GET, "atlas/broken", "BROKEN"))
        assertEquals(400, error.code)
        assertEquals("""{"code":"40001","message":"Bad input"}""", error.body)
        // A non-success answer without an error stream reads as an empty body
        cloud.route("GET", "atlas/unchanged", "", status = 304)
        assertEquals(304 to "", send(HttpRequest(HttpMethod.GET, "atlas/unchanged", "UNCHANGED")).let { it.code to it.body })

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marking the default network inactive and clearing the active network info makes the
        // device read as offline.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Comparing the request count before and after shows that the 504 answer is made up
        // locally, without contacting the server.
        val before = cloud.requests.size
        val offline = send(HttpRequest(HttpMethod.GET, "atlas/broken", "BROKEN"))
        assertEquals(504, offline.code)
        assertEquals(before, cloud.requests.size)
    }
}
