package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.request.SecurityDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import timber.log.Timber

/**
 * Each function returns a cold flow, so the request is sent only when the flow is collected, and
 * again on every new collection.
 */
class SecurityRepository {

    // Sends the profile update for a space and emits the parsed response.
    fun updateProfile(spaceId: String, request: SecurityProfileRequest): Flow<DataState<SecurityProfileResponse>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                Endpoints.Atlas.SECURITY_PROFILE.name,
                request,
                listOf("space_id" to spaceId)
            )
        ).parse<SecurityProfileResponse> {
            emit(DataState.success(it))
        }
    }.catch {
        // Failures from the request or from parsing are logged and emitted as a state, so
        // collectors get a value instead of an exception. Errors thrown by the collector itself
        // are not caught here.
        Timber.e(it)
        emit(safeCatch(it))
    }

    // Replaces the security devices of a space and emits the parsed device list.
    fun updateDevices(spaceId: String, request: SecurityDeviceRequest): Flow<DataState<List<SecurityDevice>>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PUT,
                Endpoints.Atlas.SECURITY_DEVICES.endpoint,
                Endpoints.Atlas.SECURITY_DEVICES.name,
                request,
                listOf("space_id" to spaceId)
            )
        ).parse<List<SecurityDevice>> {
            emit(DataState.success(it))
        }
    }.catch {
        // Same failure handling as in updateProfile.
        Timber.e(it)
        emit(safeCatch(it))
    }

}
