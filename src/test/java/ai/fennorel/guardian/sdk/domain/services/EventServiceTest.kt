package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Event
import ai.fennorel.guardian.sdk.data.entity.EventMetaData
import ai.fennorel.guardian.sdk.data.entity.request.DeleteEventsRequest
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class EventServiceTest : SdkTestBase() {
    private val events get() = FennoRel.eventServices
    /**
     * The expected parse of TOKENS: auth_token, device_id and bucket_name become EventMetaData in
     * that order.
     */
    private val tokens = listOf(EventMetaData("t1", "d1", "bucket-1"))

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "apollo/spaces/s1/events", """{"items":[$EVENT],"total_count":7}""")
        cloud.route("GET", "apollo/spaces/s1/events/e1", EVENT)
        cloud.route("GET", "apollo/spaces/s1/events/deleted", """{"deleted_event_ids":["e0"]}""")
        cloud.route("GET", "atlas/spaces/s1/b2-download-tokens", TOKENS)
        cloud.route("GET", "atlas/spaces/s1/space-b2-download-tokens", TOKENS)
        cloud.route("GET", "apollo/spaces/s1/events/search", """{"event_ids":["e1","e2"]}""")
    }

    /**
     * Forwards to await with one callback for both outcomes.
     */
    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getEvents() {
        @Suppress("UNCHECKED_CAST")
        val page = call {
            events.getEvents("s1", listOf("d1", "d2"), from = 100, to = 200, tags = listOf("person"), skip = 20,
                onSuccess = it, onError = it)
        } as PaginatedResponse<Event>
        assertEquals(7, page.totalCount)
        assertEquals(listOf("person"), page.items.single().tags)
        // Scalar filters come first, in from, to, skip order. Each device id and tag then follows
        // as a repeated key, so two devices give device_id=d1&device_id=d2.
        assertEquals("from=100&to=200&skip=20&device_id=d1&device_id=d2&tags=person",
            cloud.last("GET", "apollo/spaces/s1/events")!!.query)
    }

    @Test
    fun getEvent() {
        assertEquals("d1", (call { events.getEvent("s1", "e1", it, it) } as Event).deviceId)
    }

    @Test
    fun deleteEvent() {
        val event = Event("e1", "s1", "d1", tags = emptyList(), startTime = 1)
        // deleteEvent takes the whole Event but sends only its id, as the event_id query of a
        // DELETE.
        assertEquals(Unit, await<Any> { done -> events.deleteEvent(event, { done(Unit) }, done) })
        assertEquals("event_id=e1", cloud.last("DELETE", "apollo/spaces/s1/events")!!.query)
    }

    @Test
    fun deleteEvents() {
        assertEquals(Unit, await<Any> { done -> events.deleteEvents(DeleteEventsRequest(listOf("e1", "e2")), "s1", { done(Unit) }, done) })
        // Several ids go into the DELETE body instead, as an event_id array.
        assertEquals("""{"event_id":["e1","e2"]}""", cloud.last("DELETE", "apollo/spaces/s1/events")!!.body)
    }

    @Test
    fun getUserDeletedEvents() {
        // The deleted_event_ids array is reduced to a plain list.
        assertEquals(listOf("e0"), call { events.getUserDeletedEvents("s1", it, it) })
    }

    @Test
    fun getEventTokens() {
        assertEquals(tokens, call { events.getEventTokens("s1", it, it) })
    }

    @Test
    fun getNvrEventTokens() {
        // NVR tokens come from the separate space-b2-download-tokens route, whose answer has the
        // same shape.
        assertEquals(tokens, call { events.getNvrEventTokens("s1", it, it) })
    }

    @Test
    fun feedback() {
        assertEquals(Unit, call { events.feedback("s1", "e1", false, it, it) })
        // The Boolean is sent as accurate in a PATCH body.
        assertEquals("""{"accurate":false}""", cloud.last("PATCH", "apollo/spaces/s1/events/e1/feedback")!!.body)
    }

    @Test
    fun searchEvents() {
        assertEquals(listOf("e1", "e2"), call { events.searchEvents("s1", "person at the door", it, it) })
        assertEquals("query=person at the door", cloud.last("GET", "apollo/spaces/s1/events/search")!!.query)
        call { events.searchEvents("s1", "dog & cat by gate #2", it, it) }
        // The recorded query holds the whole phrase, spaces, & and # included, as one query value.
        assertEquals("query=dog & cat by gate #2", cloud.last("GET", "apollo/spaces/s1/events/search")!!.query)
    }

    @Test
    fun errorAnswersAndBodiesThatAreNotTheResult() {
        cloud.route("GET", "apollo/spaces/s1/events/e1", """{"code":"40401","message":"No such event"}""", status = 404)
        // A 404 with code and message JSON becomes that ApiError.
        assertEquals(ApiError("40401", "No such event"), call { events.getEvent("s1", "e1", it, it) })
        cloud.route("GET", "apollo/spaces/s1/events/e1", "not json")
        // A 200 whose body is not JSON still reaches onError, with code 500.
        assertEquals("500", (call { events.getEvent("s1", "e1", it, it) } as ApiError).code)
    }

    companion object {
        /**
         * EVENT carries just id, space, device, tags and start_time, which is enough for both the
         * single Event parse and the page parse.
         */
        const val EVENT = """{
            "id": "e1", "space_id": "s1", "device_id": "d1",
            "tags": ["person"], "start_time": 1700000000
        }"""
        const val TOKENS = """[{"auth_token":"t1","device_id":"d1","bucket_name":"bucket-1"}]"""
    }
}
