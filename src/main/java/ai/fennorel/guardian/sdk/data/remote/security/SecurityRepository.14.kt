package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.data.entity.request.DeleteSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {
    fun updateSchedule(
        spaceId: String,
        profileId: String,
        scheduleId: String,
        request: UpdateSecurityScheduleRequest
    ): Flow<DataState<SecuritySchedule>> {
        // Cold flow: the request runs once per collection, not when this method is called. Any
        // exception from the request or from parse becomes a single error emission, so collectors
        // never see success followed by error.
        return flow<DataState<SecuritySchedule>> {
            // The path values are matched to the endpoint's placeholders by these keys, so the key
            // strings must match the endpoint's placeholder names.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.PATCH,
                    Endpoints.Atlas.UPDATE_SECURITY_SCHEDULES.endpoint,
                    Endpoints.Atlas.UPDATE_SECURITY_SCHEDULES.name,
                    request,
                    listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId,
                        "schedule_id" to scheduleId,
                    )
                )
            )

            // Throws HttpException on a non-success status code
            response.parse<SecuritySchedule>().let {
                emit(DataState.success(it))
            }
        }.catch { emit(DataState.error(it)) }
    }

    fun deleteSchedules(
        spaceId: String,
        profileId: String,
        request: DeleteSecurityScheduleRequest
    ): Flow<DataState<Unit>> {
        // Same shape as updateSchedule. On success this emits Unit, so collectors rely only on
        // success versus error.
        return flow<DataState<Unit>> {
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.DELETE,
                    Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
                    Endpoints.Atlas.SECURITY_SCHEDULES.name,
                    request,
                    listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId,
                    )
                )
            )

            // Throws HttpException on a non-success status code
            response.parse<Unit>().let {
                emit(DataState.success(it))
            }
        }.catch { emit(DataState.error(it)) }
    }
}
