/*
 * Turns the event repository's flows into callback-style calls. Each method collects one
 * repository flow in a new scope on the IO dispatcher, sending each emission's data to onSuccess
 * and its error to onError. The repository is looked up lazily from the injector, so it must be
 * registered before the first call. Callbacks run on IO threads, not on the caller's thread.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Event
import ai.fennorel.guardian.sdk.data.entity.EventMetaData
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.sdk.data.remote.event.EventRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EventServices {

    /**
     * Looked up by class name on first use; later calls reuse that same instance.
     */
    private val eventRepository: EventRepository by lazy {
        InjectorImpl.get(EventRepository::class.java.name)
    }

    fun getEvents(
        spaceId: String,
        deviceIds: List<String>? = null,
        from: Long,
        to: Long,
        tags: List<String>? = null,
        skip: Long,
        onSuccess: (PaginatedResponse<Event>) -> Unit,
        onError: (ApiError) -> Unit
    ): Job {
        // Each emission is checked for both fields: one with both data and error calls both
        // callbacks, data first, and one with neither calls none. The returned Job lets the caller
        // cancel collection.
        return eventRepository.getEvents(spaceId, deviceIds, from, to, tags, skip).onEach {
            it.data?.let { events -> onSuccess(events) }
            it.error?.let { error -> onError(error) }
        }.launchIn(
            CoroutineScope(Dispatchers.IO)
        )
    }

    fun getEvent(spaceId: String, eventId: String, onSuccess: (Event?) -> Unit, onError: (ApiError) -> Unit): Job {
        return eventRepository.getEvent(spaceId, eventId).onEach {
            it.data?.let { event -> onSuccess(event) }
            it.error?.let { error -> onError(error) }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * No Job is returned here, so collection runs until the flow completes.
     */
    fun deleteEvent(event: Event, onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        eventRepository.deleteEvent(event).onEach {
            // The payload is ignored; any non-null data counts as success.
            it.data?.let { onSuccess() }
            it.error?.let { error -> onError(error) }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Only the payload's deletedEventIds list reaches onSuccess.
     */
    fun getUserDeletedEvents(spaceId: String, onSuccess: (List<String>) -> Unit, onError: (ApiError) -> Unit) {
        eventRepository.getUserDeletedEvents(spaceId).onEach { events ->
            events.data?.let { onSuccess(it.deletedEventIds) }
            events.error?.let { onError(it) }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getEventTokens(spaceId: String, onSuccess: (List<EventMetaData>) -> Unit, onError: (ApiError) -> Unit) {
        eventRepository.getEventToken(spaceId).onEach { eventTokens ->
            eventTokens.data?.let(onSuccess)
            eventTokens.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }
}
