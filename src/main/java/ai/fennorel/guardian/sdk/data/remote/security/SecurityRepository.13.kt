package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository{

    /**
     * Posts a new security schedule for the given space and profile and emits the parsed result.
     */
    fun addSchedule(
        spaceId: String,
        profileId: String,
        request: UpdateSecurityScheduleRequest
    ): Flow<DataState<SecuritySchedule>> = flow {
        // The ids go as query parameters, while the schedule itself is the POST body.
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
            endpointName = Endpoints.Atlas.SECURITY_SCHEDULES.name,
            body = request,
            queryByKeys = listOf(
                "space_id" to spaceId,
                "profile_id" to profileId
            )
        )
        // Exceptions from this request or the parse below are caught after the flow and emitted as
        // DataState.error, so collectors get an error state instead of a thrown exception.
        val response = getHttpClient().suspendExecuteRequest(httpRequest)

        val responseEntity: SecuritySchedule = response.parse<SecuritySchedule>()

        // Success is emitted only once parsing has completed.
        emit(DataState.success(responseEntity))
    }.catch { emit(DataState.error(it)) }

}
