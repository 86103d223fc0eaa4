package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.request.AiSettingsRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each call returns a new flow.
 */
class DeviceRepository {

    /**
     * Failures in the request or in parsing become DataState.error instead of propagating to the
     * collector. catch covers only upstream code, so exceptions thrown by the collector's own
     * handling of an emitted value are not turned into errors.
     */
    fun getCloudSettings(
        spaceId: String,
        deviceId: String,
    ): Flow<DataState<CloudSetting>> = flow {
            // The flow is cold, so each collection sends a new request. Nothing is cached between
            // collectors.
            val response: HttpResponse =
                httpClient.suspendExecuteRequest(
                    request =
                    HttpRequest(
                        method = HttpMethod.GET,
                        url = Endpoints.Atlas.CLOUD_SETTINGS.endpoint,
                        endpoint = Endpoints.Atlas.CLOUD_SETTINGS.name,
                        queryParams =
                        listOf(
                            "space_id" to spaceId,
                            "device_id" to deviceId,
                        ),
                    ),
                )
            // parse checks the status code and throws HttpException on failure
            response.parse<CloudSetting> { emit(DataState.success(it)) }
        }.catch { e -> emit(DataState.error(e)) }

    /**
     * PATCH the AI settings of a single device.
     */
    fun updateAiSettings(
        spaceId: String,
        deviceId: String,
        request: AiSettingsRequest,
    ): Flow<DataState<Unit>> = flow {
            // Both ids go as query parameters, and the body carries only the request object.
            val response: HttpResponse =
                httpClient.suspendExecuteRequest(
                    request =
                    HttpRequest(
                        method = HttpMethod.PATCH,
                        url = Endpoints.Atlas.UPDATE_AI_DETECTIONS.endpoint,
                        endpoint = Endpoints.Atlas.UPDATE_AI_DETECTIONS.name,
                        body = request,
                        queryParams =
                        listOf(
                            "space_id" to spaceId,
                            "device_id" to deviceId,
                        ),
                    ),
                )
            // parse checks the status code and throws HttpException on failure
            response.parse<Unit> { emit(DataState.success(it)) }
        }.catch { e -> emit(DataState.error(e)) }
}
