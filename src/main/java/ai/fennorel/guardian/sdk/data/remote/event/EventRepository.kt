/*
 * Wraps the backend's event endpoints as cold flows. Each method builds an HttpRequest and sends
 * it through the injected HttpClient's suspending call. A status outside success becomes an
 * HttpException, and the body is decoded by parse and emitted as DataState.success. Anything
 * thrown along the way is caught and emitted as DataState.error, so collectors receive a single
 * state and no exception. Nothing is sent until a flow is collected, and every collection sends a
 * fresh request.
 */
package ai.fennorel.guardian.sdk.data.remote.event

import ai.fennorel.guardian.sdk.data.entity.Event
import ai.fennorel.guardian.sdk.data.entity.EventMetaData
import ai.fennorel.guardian.sdk.data.entity.EventSearchResult
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.request.DeleteEventsRequest
import ai.fennorel.guardian.sdk.data.entity.response.DeletedEventResponse
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class EventRepository {
    /**
     * Obtained through the inject delegate rather than a constructor parameter, so the repository
     * is built with no arguments and shares whatever client the container provides.
     */
    private val httpClient by inject<HttpClient>()

    /**
     * Decodes a successful response body. Empty or non-JSON bodies fall back to [Unit].
     */
    private inline fun <reified T> parse(response: HttpResponse): T {
        // Gson is looked up through the injector on every parse call, not held as a field.
        val gson by inject<Gson>()
        return when {
            // Because T is reified, this is a real cast: for T = Unit it yields Unit, for any
            // other T it throws ClassCastException, which the caller's catch reports as
            // DataState.error.
            response.body.isEmpty() -> Unit as T
            // Only bodies that, ignoring surrounding whitespace, start with { and end with }, or
            // start with [ and end with ], are handed to Gson; DOT_MATCHES_ALL lets multi-line
            // JSON match. For example " [1,2]\n" is parsed while a plain "OK" falls to the else
            // branch.
            Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body) -> {
                // The anonymous TypeToken subclass captures the full generic type, such as
                // PaginatedResponse<Event>, which works only because parse is inline with a
                // reified T.
                val parsed: T? = gson.fromJson(response.body, object : TypeToken<T>() {}.type)
                parsed as T
            }
            else -> Unit as T
        }
    }


    /**
     * from, to and skip are always sent; every device ID and tag becomes its own repeated query
     * entry, and a null list adds none. With deviceIds ["a","b"] and tags null the queries are
     * from, to, skip, device_id=a and device_id=b.
     */
    fun getEvents(
        spaceId: String,
        deviceIds: List<String>?,
        from: Long,
        to: Long,
        tags: List<String>?,
        skip: Long,
    ): Flow<DataState<PaginatedResponse<Event>>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.EVENTS.endpoint,
                name = Endpoints.Apollo.EVENTS.name,
                paths = listOf(
                    Pair("space_id", spaceId),
                ),
                queries = listOf(
                    Triple("from", Operand.EQ, from.toString()),
                    Triple("to", Operand.EQ, to.toString()),
                    Triple("skip", Operand.EQ, skip.toString()),
                ) + deviceIds.orEmpty().map { Triple("device_id", Operand.EQ, it) } +
                    tags.orEmpty().map { Triple("tags", Operand.EQ, it) }
            )
        )
        // The thrown HttpException carries the whole response and is turned into DataState.error
        // by the catch after the flow block; every method below follows the same check.
        if (response.code !in success) throw HttpException(response)
        val events = parse<PaginatedResponse<Event>>(response)
        emit(DataState.success(events))
    }.catch { emit(DataState.error(it)) }

    /**
     * Both identifiers travel as path parameters rather than query entries.
     */
    fun getEvent(spaceId: String, eventId: String): Flow<DataState<Event>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.EVENT.endpoint,
                name = Endpoints.Apollo.EVENT.name,
                paths = listOf(
                    Pair("space_id", spaceId),
                    Pair("event_id", eventId),
                )
            )
        )
        if (response.code !in success) throw HttpException(response)
        val event = parse<Event>(response)
        emit(DataState.success(event))
    }.catch { emit(DataState.error(it)) }


    /**
     * Uses the collection EVENTS endpoint with the event ID as a query entry; only the event's
     * spaceId and id are read.
     */
    fun deleteEvent(event: Event): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.DELETE,
                endpoint = Endpoints.Apollo.EVENTS.endpoint,
                name = Endpoints.Apollo.EVENTS.name,
                paths = listOf(Pair("space_id", event.spaceId)),
                queries = listOf(Triple("event_id", Operand.EQ, event.id))
            )
        )
        if (response.code !in success) throw HttpException(response)
        // Decoding to Unit means a successful delete emits Unit whether the body is empty or plain
        // text.
        val result = parse<Unit>(response)
        emit(DataState.success(result))
    }.catch { emit(DataState.error(it)) }


    /**
     * Batch form of deleteEvent: same endpoint and method, but the IDs travel inside the request
     * body instead of a query entry.
     */
    fun deleteEvents(request: DeleteEventsRequest, spaceId: String): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.DELETE,
                endpoint = Endpoints.Apollo.EVENTS.endpoint,
                name = Endpoints.Apollo.EVENTS.name,
                body = request,
                paths = listOf(Pair("space_id", spaceId))
            )
        )
        if (response.code !in success) throw HttpException(response)
        val result = parse<Unit>(response)
        emit(DataState.success(result))
    }.catch { emit(DataState.error(it)) }


    /**
     * Only the space ID is sent; the result is decoded whole into DeletedEventResponse.
     */
    fun getUserDeletedEvents(spaceId: String): Flow<DataState<DeletedEventResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.USER_DELETED_EVENTS.endpoint,
                name = Endpoints.Apollo.USER_DELETED_EVENTS.name,
                paths = listOf(Pair("space_id", spaceId))
            )
        )
        if (response.code !in success) throw HttpException(response)
        val deletedEvents = parse<DeletedEventResponse>(response)
        emit(DataState.success(deletedEvents))
    }.catch { emit(DataState.error(it)) }


    /**
     * Expects a JSON array, decoded into a list of EventMetaData.
     */
    fun getEventToken(spaceId: String): Flow<DataState<List<EventMetaData>>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.EVENT_B2_TOKEN.endpoint,
                name = Endpoints.Atlas.EVENT_B2_TOKEN.name,
                paths = listOf(Pair(first = "space_id", second = spaceId))
            )
        )
        if (response.code !in success) throw HttpException(response)
        val eventMetaData = parse<List<EventMetaData>>(response)
        emit(DataState.success(eventMetaData))
    }.catch { emit(DataState.error(it)) }


    /**
     * Identical to getEventToken except for the NVR endpoint it calls.
     */
    fun getNvrEventToken(spaceId: String): Flow<DataState<List<EventMetaData>>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.NVR_EVENT_B2_TOKEN.endpoint,
                name = Endpoints.Atlas.NVR_EVENT_B2_TOKEN.name,
                paths = listOf(Pair(first = "space_id", second = spaceId))
            )
        )
        if (response.code !in success) throw HttpException(response)
        val eventMetaData = parse<List<EventMetaData>>(response)
        emit(DataState.success(eventMetaData))
    }.catch { emit(DataState.error(it)) }


    /**
     * Sends a PATCH whose body is a one-entry map, so the accuracy flag is serialized as an object
     * with the key accurate.
     */
    fun feedBack(eventId: String, spaceId: String, isAccurate: Boolean): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Apollo.EVENT_FEEDBACK.endpoint,
                name = Endpoints.Apollo.EVENT_FEEDBACK.name,
                paths = listOf(Pair(first = "space_id", second = spaceId), Pair(first = "event_id", second = eventId)),
                body = mapOf("accurate" to isAccurate)
            )
        )
        if (response.code !in success) throw HttpException(response)
        val result = parse<Unit>(response)
        emit(DataState.success(result))
    }.catch { emit(DataState.error(it)) }


    fun searchEvents(spaceId: String, query: String): Flow<DataState<List<String>>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.EVENT_SEARCH.endpoint,
                name = Endpoints.Apollo.EVENT_SEARCH.name,
                paths = listOf(Pair(first = "space_id", second = spaceId)),
                queries = listOf(Triple(first = "query", second = Operand.EQ, third = Uri.encode(query)))
            )
        )
        if (response.code !in success) throw HttpException(response)
        val result = parse<EventSearchResult>(response)
        // Only the matching event IDs reach collectors; the rest of EventSearchResult is dropped.
        emit(DataState.success(result.eventIds))
    }.catch { emit(DataState.error(it)) }
}
