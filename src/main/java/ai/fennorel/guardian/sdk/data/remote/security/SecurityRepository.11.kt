package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateExitDelayRequest
import ai.fennorel.guardian.sdk.data.entity.response.NvrRespondingPartiesResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.handleException
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {

    fun addNvrRespondingParty(
        spaceId: String,
        request: NvrRespondingPartiesRequest
    ): Flow<DataState<NvrRespondingPartiesResponse>> {
        // The flow is cold, so nothing is sent until it is collected, and each collection sends a
        // new POST. The catch below turns any upstream exception (from getting the client, the
        // call or parse) into one DataState from handleException. Collectors then receive a value
        // rather than an error. Exceptions thrown by the collector itself still propagate.
        return flow {
            val httpClient = getHttpClient()
            val httpRequest = HttpRequest(
                HttpMethod.POST,
                Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.endpoint,
                Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.name,
                request,
                listOf("space_id" to spaceId)
            )

            val response = httpClient.suspendExecuteRequest(httpRequest)
            // parse throws HttpException on a non-success code and decodes JSON bodies
            response.parse<NvrRespondingPartiesResponse> {
                emit(DataState.success(it))
            }
        }.catch { throwable -> throwable.handleException<NvrRespondingPartiesResponse>().also { emit(it) } }
    }

    fun updateNvrExitDelay(
        spaceId: String,
        request: UpdateExitDelayRequest
    ): Flow<DataState<Unit>> {
        // Same pattern as addNvrRespondingParty: one PATCH per collection, with failures emitted
        // as DataState rather than thrown.
        return flow {
            val httpClient = getHttpClient()
            val httpRequest = HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.NVR_SECURITY_EXIT_DELAY.endpoint,
                Endpoints.Atlas.NVR_SECURITY_EXIT_DELAY.name,
                request,
                listOf("space_id" to spaceId)
            )

            val response = httpClient.suspendExecuteRequest(httpRequest)
            response.parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { throwable -> throwable.handleException<Unit>().also { emit(it) } }
    }

}
