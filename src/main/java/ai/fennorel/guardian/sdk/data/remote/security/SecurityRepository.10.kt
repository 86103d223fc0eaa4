package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.request.SecurityDeviceRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {

    /**
     * Update NVR security devices configuration
     *
     * @param spaceId The space ID
     * @param request The devices to update
     * @return The updated NVR security devices
     */
    fun updateNvrDevices(spaceId: String, request: SecurityDeviceRequest): Flow<DataState<List<SecurityDevice>>> =
        flow {
            // The PUT runs only when the flow is collected, and runs again on every new
            // collection.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.PUT,
                    Endpoints.Atlas.NVR_SECURITY_DEVICES.endpoint,
                    Endpoints.Atlas.NVR_SECURITY_DEVICES.name,
                    request,
                    listOf(Pair("space_id", spaceId)),
                )
            )

            emit(DataState.success(response.parse<List<SecurityDevice>>()))
        }.catch {
            // Failures in the request or in parsing become an error value, so collectors never see
            // the exception. Exceptions thrown by the collector itself are not caught here.
            emit(DataState.error(it))
        }

    /**
     * Disarm NVR security system
     *
     * @param spaceId The space ID
     * @return The success status
     */
    fun disarmNvrSystem(spaceId: String): Flow<DataState<Unit>> =
        flow {
            // No body is sent. The space is identified only by the space_id query parameter.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.POST,
                    Endpoints.Atlas.NVR_SECURITY_DISARM.endpoint,
                    Endpoints.Atlas.NVR_SECURITY_DISARM.name,
                    queryParams = listOf(Pair("space_id", spaceId)),
                )
            )

            emit(DataState.success(response.parse<Unit>()))
        }.catch {
            emit(DataState.error(it))
        }

}
