/*
 * Tests TimelapseService against three apollo timelapse routes and one atlas cloud-settings route.
 * Each test awaits the value handed to either callback. It then checks the parsed answer and,
 * where the job builds one, the query or body it sent.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.TimelapseSettings
import ai.fennorel.guardian.sdk.data.entity.request.DeleteTimelapseRequest
import ai.fennorel.guardian.sdk.data.entity.response.DeleteTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.DeletedTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.TimelapseResponse
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelapseServiceTest : SdkTestBase() {
    private val timelapses get() = FennoRel.timelapseService

    override fun routes(cloud: CloudStandIn) {
        // tag_count arrives as a JSON object and is read back as a map from tag to count.
        cloud.route("GET", "apollo/spaces/s1/timelapses", """{"timelapses":[{"id":"t1","date":150,"tag_count":{"person":2}}]}""")
        cloud.route("DELETE", "apollo/spaces/s1/timelapses", """{"deleted":["t1"]}""")
        cloud.route("GET", "apollo/spaces/s1/timelapses/deleted", """{"deleted_timelapses":["t0"]}""")
        cloud.route("PATCH", "atlas/spaces/s1/devices/d1/cloud-settings/timelapse", """{"timelapse":{"enabled":true}}""")
    }

    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getTimelapse() {
        // The answer wraps its list under timelapses.
        val got = (call { timelapses.getTimelapse("s1", 100, 200, it, it) } as TimelapseResponse).timelapses.single()
        assertEquals(mapOf("person" to 2), got.tagCount)
        // The job builds an OData-style query. 100 and 200 become inclusive date bounds (ge, le),
        // and orderby=date desc puts the newest first.
        assertEquals("filter=date ge 100 and date le 200&orderby=date desc", cloud.last("GET", "apollo/spaces/s1/timelapses")!!.query)
    }

    @Test
    fun deleteTimelapse() {
        assertEquals(DeleteTimelapseResponse(listOf("t1")), call { timelapses.deleteTimelapse("s1", DeleteTimelapseRequest(listOf("t1")), it, it) })
        // The ids are wrapped under timelapse_ids in a DELETE body.
        assertEquals("""{"timelapse_ids":["t1"]}""", cloud.last("DELETE", "apollo/spaces/s1/timelapses")!!.body)
    }

    @Test
    fun getUserDeletedTimelapses() {
        // The deleted ids arrive under deleted_timelapses and are compared as a whole response.
        assertEquals(DeletedTimelapseResponse(listOf("t0")), call { timelapses.getUserDeletedTimelapses("s1", it, it) })
    }

    @Test
    fun updateTimelapseSetting() {
        // The answer nests the settings under timelapse, while the request sends TimelapseSettings
        // on its own.
        val got = call { timelapses.updateTimelapseSetting("s1", "d1", TimelapseSettings(true), it, it) } as CloudSetting
        assertEquals(TimelapseSettings(true), got.timelapseSettings)
        // Only the settings object is sent, without the timelapse wrapper.
        assertEquals("""{"enabled":true}""", cloud.last("PATCH", "atlas/spaces/s1/devices/d1/cloud-settings/timelapse")!!.body)
    }
}
