package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Event
import ai.fennorel.guardian.sdk.data.entity.EventMetaData
import ai.fennorel.guardian.sdk.data.entity.request.DeleteEventsRequest
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse

/**
 * Event queries and actions for a space, reported through callbacks. In getEvents, deviceIds and
 * tags default to null, but the parameters after them do not. To leave those filters out, callers
 * must pass from, to, skip and the callbacks as named arguments. skip is a paging offset, and
 * results come back as a PaginatedResponse. deleteEvent takes the whole Event rather than space
 * and event IDs. deleteEvents puts its request before spaceId, the reverse of the other calls.
 * getUserDeletedEvents and searchEvents return only event IDs, not Event objects. getEventTokens
 * covers SmartNVR events and getNvrEventTokens covers CloudNVR events; both produce EventMetaData
 * lists. feedback's onSuccess takes a Unit argument, unlike the () -> Unit callbacks elsewhere. A
 * lambda such as { } still fits it, but a () -> Unit function reference does not.
 */
interface EventService {
    /**
     * Get all the events based on the query parameters
     * @param spaceId The space ID
     * @param deviceIds The query parameter of deviceIDs
     * @param from The query parameter of from Timestamp
     * @param to The query parameter of to timestamp
     * @param tags The query parameter of tags
     * @param skip The query parameter of skip
     * @param onSuccess Callback for successful event retrieval
     * @param onError Callback for error handling
     */
    fun getEvents(
        spaceId: String,
        deviceIds: List<String>? = null,
        from: Long,
        to: Long,
        tags: List<String>? = null,
        skip: Long,
        onSuccess: (PaginatedResponse<Event>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get a event based on the query parameter of eventId
     * @param spaceId The space ID
     * @param eventId The event ID
     * @param onSuccess Callback for successful event retrieval
     * @param onError Callback for error handling
     */
    fun getEvent(
        spaceId: String,
        eventId: String,
        onSuccess: (Event) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Delete event by id
     * @param event Target event to delete
     * @param onSuccess Callback for successful event delete
     * @param onError Callback for error handling
     */
    fun deleteEvent(
        event: Event,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Deletes multiple events that are specified in the request.
     * @param deleteEventsRequest The DeleteEventsRequest
     * @param spaceId the space ID
     * @param onSuccess Callback for successful events delete
     * @param onError Callback for error handling
     */
    fun deleteEvents(
        deleteEventsRequest: DeleteEventsRequest,
        spaceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Returns the IDs of events deleted by user.
     *
     * @param spaceId The ID of the space from which to retrieve events.
     * @param onSuccess A callback to be executed upon successful retrieval of the data.
     * It receives a [List] of event IDs.
     * @param onError A callback to be executed upon an API error.
     */
    fun getUserDeletedEvents(
        spaceId: String,
        onSuccess: (List<String>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Gets event tokens for downloading, playing, or sharing SmartNVR events.
     *
     * @param spaceId The ID of the space from which to retrieve events.
     * @param onSuccess A callback to be executed upon successful retrieval of the data.
     * It receives a [List] of [EventMetaData] objects.
     * @param onError A callback to be executed upon an API error.
     */
    fun getEventTokens(
        spaceId: String,
        onSuccess: (List<EventMetaData>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Gets event tokens for downloading, playing, or sharing CloudNVR events.
     * @param spaceId The ID of the space from which to retrieve events.
     * @param onSuccess A callback to be executed upon successful retrieval of the data.
     * It receives a [List] of [EventMetaData] objects.
     * @param onError A callback to be executed upon an API error.
     */
    fun getNvrEventTokens(
        spaceId: String,
        onSuccess: (List<EventMetaData>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Submits feedback about a notification.
     *
     * This function sends feedback to the backend about the accuracy of a notification.
     *
     * @param spaceId The ID of the space containing the event.
     * @param eventId The ID of the event for which feedback is being provided.
     * @param isAccurate A boolean indicating whether the notification was accurate.
     * @param onSuccess A callback to be executed upon successful feedback submission.
     * @param onError A callback to be executed upon an API error.
     */
    fun feedback(
        spaceId: String,
        eventId: String,
        isAccurate: Boolean,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Searches for events using a text query.
     *
     * This function sends a search request to the backend and returns a list of matching event IDs.
     *
     * @param spaceId The ID of the space to search within.
     * @param query The natural language query for searching events.
     * @param onSuccess A callback to be executed upon successful retrieval of the data.
     * It receives a [List] of [String] objects.
     * @param onError A callback to be executed upon an API error.
     */
    fun searchEvents(
        spaceId: String,
        query: String,
        onSuccess: (List<String>) -> Unit,
        onError: (ApiError) -> Unit
    )
}
