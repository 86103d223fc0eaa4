package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {
    /**
     * Arm the alarm system
     * @param spaceId Unique identifier for the space where the alarm is installed
     * @return flow emitting a success state once the arm request succeeds
     */
    fun armSystem(spaceId: String): Flow<DataState<Unit>> {
        // The flow is cold: no request is sent until it is collected, and each new collection
        // sends another POST.
        return flow {
            // The space id is sent as a query parameter, not in a request body.
            val request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_ARM.endpoint,
                endpointName = Endpoints.Atlas.SECURITY_ARM.name,
                queries = listOf("space_id" to spaceId),
            )
            val response = httpClient.suspendExecuteRequest(request)
            emitParsedResponse(response)
        }.catch {
            // Only exceptions thrown inside the flow block reach this handler, such as client
            // failures or a non-success status. Exceptions thrown by the collector are not caught
            // here.
            val error = armSystemErrorHandler()(it)
            raise(error)
        }
    }

    /**
     * Disarm the alarm system
     * @param spaceId Unique identifier for the space where the alarm is installed
     * @return flow emitting a success state once the disarm request succeeds
     */
    fun disarmSystem(spaceId: String): Flow<DataState<Unit>> {
        // This works like armSystem and differs only in its endpoint and error handler.
        return flow {
            val request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_DISARM.endpoint,
                endpointName = Endpoints.Atlas.SECURITY_DISARM.name,
                queries = listOf("space_id" to spaceId),
            )
            val response = httpClient.suspendExecuteRequest(request)
            emitParsedResponse(response)
        }.catch {
            val error = disarmSystemErrorHandler()(it)
            raise(error)
        }
    }

    // Parses the response body as Unit and emits it as a success state;
    // a non-success status code raises an HttpException.
    private suspend fun FlowCollector<DataState<Unit>>.emitParsedResponse(response : HttpResponse){
        response.parse<Unit> { emit(DataState.success(it)) }
    }
}
