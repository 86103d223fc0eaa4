package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each method returns a cold flow: the request is sent only when the flow is collected, again on
 * every collection, and it emits one DataState.
 */
class SecurityRepository {

    fun updateSettings(
        spaceId: String,
        request: SecurityProfileRequest
    ): Flow<DataState<SecurityProfileResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PATCH,
                url = Endpoints.Atlas.SECURITY_SETTINGS.endpoint,
                endpoint = Endpoints.Atlas.SECURITY_SETTINGS.name,
                requestModel = request,
                params = listOf("space_id" to spaceId)
            )
        )
        // parse throws HttpException on a non-success status and decodes a JSON body
        emit(DataState.success(response.parse<SecurityProfileResponse>()))
    }.catch {
        // Any exception from the request or from parsing ends up here and is emitted as an error
        // value, so collectors get no throw from upstream; exceptions raised inside the collector
        // are not caught.
        emit(DataState.error(it))
    }

    fun acknowledgeAlarm(
        spaceId: String,
        eventId: String
    ): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.POST,
                url = Endpoints.Apollo.SECURITY_ACKNOWLEDGE.endpoint,
                endpoint = Endpoints.Apollo.SECURITY_ACKNOWLEDGE.name,
                params = listOf("space_id" to spaceId, "event_id" to eventId)
            )
        )
        // Parsed as Unit, so a success carries no payload.
        emit(DataState.success(response.parse<Unit>()))
    }.catch {
        emit(DataState.error(it))
    }

}
