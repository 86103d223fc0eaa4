/*
 * Turns the flow-based EventRepository into callback-style EventService calls. Each method
 * launches a coroutine on the shared IO scope, takes only the first state the repository flow
 * emits, and passes its data to onSuccess and its error to onError. The two checks are
 * independent: a state carrying both fires both callbacks, and an empty flow or a state with
 * neither fires none. Callbacks run on an IO thread, not on the caller's thread.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Event
import ai.fennorel.guardian.sdk.data.entity.EventMetaData
import ai.fennorel.guardian.sdk.data.entity.request.DeleteEventsRequest
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.sdk.data.remote.event.EventRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.EventService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class EventServiceImpl : EventService {

    /**
     * Fetched from InjectorImpl by class name on first use, so the repository must be registered
     * before any method here is called.
     */
    private val eventRepository: EventRepository by lazy { InjectorImpl.get(EventRepository::class.java.name) }
    /**
     * SupervisorJob keeps one failed request from cancelling the scope or the other requests
     * running in it.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    override fun getEvents(
        spaceId: String,
        deviceIds: List<String>?,
        from: Long,
        to: Long,
        tags: List<String>?,
        skip: Long,
        onSuccess: (PaginatedResponse<Event>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Returns at once and delivers the result later through a callback. The Dispatchers.IO
        // given here repeats the dispatcher the scope already has.
        scope.launch(Dispatchers.IO) {
            // firstOrNull stops collecting after the first emission, so any later values are
            // ignored. It gives null when the flow ends without emitting.
            val state = eventRepository.getEvents(spaceId, deviceIds, from, to, tags, skip).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }

    override fun getEvent(spaceId: String, eventId: String, onSuccess: (Event) -> Unit, onError: (ApiError) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.getEvent(spaceId, eventId).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }

    override fun searchEvents(
        spaceId: String,
        query: String,
        onSuccess: (List<String>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.searchEvents(spaceId, query).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }

    override fun deleteEvent(event: Event, onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.deleteEvent(event).firstOrNull()
            // Only whether data is non-null matters here. Its value is dropped because onSuccess
            // takes no arguments.
            state?.data?.let { onSuccess() }
            state?.error?.let(onError)
        }
    }

    override fun deleteEvents(
        deleteEventsRequest: DeleteEventsRequest,
        spaceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.deleteEvents(deleteEventsRequest, spaceId).firstOrNull()
            state?.data?.let { onSuccess() }
            state?.error?.let(onError)
        }
    }

    override fun getUserDeletedEvents(
        spaceId: String,
        onSuccess: (List<String>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.getUserDeletedEvents(spaceId).firstOrNull()
            // Passes only the deletedEventIds list from the response to the caller.
            state?.data?.let { onSuccess(it.deletedEventIds) }
            state?.error?.let(onError)
        }
    }

    override fun getEventTokens(
        spaceId: String,
        onSuccess: (List<EventMetaData>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.getEventToken(spaceId).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }

    override fun getNvrEventTokens(
        spaceId: String,
        onSuccess: (List<EventMetaData>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val state = eventRepository.getNvrEventToken(spaceId).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }

    override fun feedback(
        spaceId: String,
        eventId: String,
        isAccurate: Boolean,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // The repository takes eventId before spaceId, the reverse of this method's parameter
            // order.
            val state = eventRepository.feedBack(eventId, spaceId, isAccurate).firstOrNull()
            state?.data?.let(onSuccess)
            state?.error?.let(onError)
        }
    }
}
