package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.extension.inject
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each method returns a cold flow, so the request is sent once per collection and not when the
 * method is called.
 */
class DeviceRepository {

    /**
     * Any success code yields DataState.success(Unit), whatever the body holds.
     */
    fun updateFirmware(spaceId: String, deviceId: String, request: UpdateFirmwareRequest): Flow<DataState<Unit>> {
        return flow {
            val response = getHttpClient().suspendExecuteRequest(
                request = HttpRequest(
                    method = HttpMethod.POST,
                    endpoint = Endpoints.Atlas.UPDATE_DEVICE_FIRMWARE.endpoint,
                    endpointTag = Endpoints.Atlas.UPDATE_DEVICE_FIRMWARE.name,
                    body = request,
                    urlParams = listOf("space_id" to spaceId, "device_id" to deviceId)
                )
            )
            val gson: Gson by inject()
            // Other codes throw HttpException, which the catch turns into DataState.error, so
            // collectors get failures as values.
            if (response.code in success) {
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit))
                } else {
                    // Only bodies shaped like a JSON object or array are parsed
                    if (response.body matches "^\\s*(\\{.*\\}|\\[.*\\])\\s*$".toRegex()) {
                        val type: Type = object : TypeToken<Unit>() {}.type
                        val object_ = gson.fromJson<Unit>(response.body, type) as Unit
                        emit(DataState.success(object_))
                    } else {
                        emit(DataState.success(Unit))
                    }
                }
            } else {
                // Thrown rather than emitted so one catch handles HTTP failures and request or
                // parsing errors alike. Exceptions thrown by the collector are not caught there.
                throw HttpException(response)
            }
        }.catch { throwable ->
            emit(DataState.error(throwable))
        }
    }

    /**
     * Gson decodes the status only when the body looks like a single-line JSON object or array.
     * Without DOT_ALL, '.' does not match line breaks.
     */
    fun getFirmwareUpdateStatus(spaceId: String, deviceId: String): Flow<DataState<FirmwareUpdateStatusResponse>> {
        return flow {
            val response = getHttpClient().suspendExecuteRequest(
                request = HttpRequest(
                    method = HttpMethod.GET,
                    endpoint = Endpoints.Atlas.FIRMWARE_UPDATE_STATUS.endpoint,
                    endpointTag = Endpoints.Atlas.FIRMWARE_UPDATE_STATUS.name,
                    urlParams = listOf("space_id" to spaceId, "device_id" to deviceId)
                )
            )
            val gson: Gson by inject()
            if (response.code in success) {
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit as FirmwareUpdateStatusResponse))
                } else {
                    // Only bodies shaped like a JSON object or array are parsed
                    if (response.body matches "^\\s*(\\{.*\\}|\\[.*\\])\\s*$".toRegex()) {
                        val type: Type = object : TypeToken<FirmwareUpdateStatusResponse>() {}.type
                        val object_ = gson.fromJson<FirmwareUpdateStatusResponse>(response.body, type) as FirmwareUpdateStatusResponse
                        emit(DataState.success(object_))
                    } else {
                        emit(DataState.success(Unit as FirmwareUpdateStatusResponse))
                    }
                }
            } else {
                throw HttpException(response)
            }
        }.catch { throwable ->
            emit(DataState.error(throwable))
        }
    }
}
