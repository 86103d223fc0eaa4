package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.data.entity.request.DeleteRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityScheduleResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {

    /**
     * The request object travels as the DELETE body, while the space goes in the space_id query
     * parameter.
     */
    fun deleteNvrRespondingParty(
        spaceId: String,
        request: DeleteRespondingPartiesRequest
    ): Flow<DataState<Unit>> {
        // Cold flow: the DELETE is sent again on every collection. Request and parse failures
        // reach the collector as DataState.error rather than being thrown.
        return flow {
            val result = getHttpClient().suspendExecuteRequest(
                HttpRequest(
                    method = HttpMethod.DELETE,
                    endpoint = Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.endpoint,
                    name = Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.name,
                    requestBody = request,
                    queryParams = listOf("space_id" to spaceId)
                )
            )
            // parse throws HttpException for non-success status codes
            result.parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { error ->
            emit(DataState.error(error))
        }
    }

    /**
     * Both ids are sent as query parameters; errors come back wrapped, as in
     * deleteNvrRespondingParty.
     */
    fun getSchedules(spaceId: String, profileId: String): Flow<DataState<List<SecuritySchedule>>> {
        return flow {
            val result = getHttpClient().suspendExecuteRequest(
                HttpRequest(
                    method = HttpMethod.GET,
                    endpoint = Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
                    name = Endpoints.Atlas.SECURITY_SCHEDULES.name,
                    queryParams = listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId
                    )
                )
            )
            // parse throws HttpException for non-success status codes
            result.parse<SecurityScheduleResponse> {
                // Only the items list reaches the collector; any other field of
                // SecurityScheduleResponse is dropped.
                emit(DataState.success(it.items))
            }
        }.catch { error ->
            emit(DataState.error(error))
        }
    }
}
