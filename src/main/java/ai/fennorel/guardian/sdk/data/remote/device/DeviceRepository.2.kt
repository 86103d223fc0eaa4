package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.extension.inject
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each call returns a cold flow, so the request is sent only when it is collected. Every exception
 * thrown inside, including a non-success status, reaches the collector as DataState.error.
 */
class DeviceRepository {

    fun updateDevice(spaceId: String, deviceId: String, request: UpdateDeviceRequest): Flow<DataState<Device>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.DEVICE.endpoint,
            endpointKey = Endpoints.Atlas.DEVICE.name,
            body = request,
            pathParams = listOf("space_id" to spaceId, "device_id" to deviceId)
        )
        val response = httpClient.suspendExecuteRequest(httpRequest)
        val gson: Gson by inject()

        // A status outside success becomes an HttpException carrying the response, which the catch
        // turns into an error state.
        if (response.code !in success) {
            throw HttpException(response)
        }

        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as Device))
            return@flow
        }

        // Only bodies that look like a JSON object or array are deserialized
        val jsonRegex = """^\s*(\{.*\}|\[.*\])\s*$""".toRegex()
        if (jsonRegex.matches(response.body)) {
            val type = object : TypeToken<Device?>() {}.type
            // Gson may yield null here; that becomes a NullPointerException and is reported as an
            // error state.
            emit(DataState.success(gson.fromJson(response.body, type) ?: throw NullPointerException("null cannot be cast to non-null type ai.fennorel.guardian.sdk.data.entity.Device")))
        } else {
            emit(DataState.success(Unit as Device))
        }
    }.catch { emit(DataState.error(it)) }

    fun deleteDevice(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.DELETE,
            endpoint = Endpoints.Atlas.DEVICE.endpoint,
            endpointKey = Endpoints.Atlas.DEVICE.name,
            pathParams = listOf("space_id" to spaceId, "device_id" to deviceId)
        )
        val response = httpClient.suspendExecuteRequest(httpRequest)
        val gson: Gson by inject()

        if (response.code !in success) {
            throw HttpException(response)
        }

        // An empty body after a success status counts as a completed delete.
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
            return@flow
        }

        // Only bodies that look like a JSON object or array are deserialized
        val jsonRegex = """^\s*(\{.*\}|\[.*\])\s*$""".toRegex()
        // A JSON body still goes through Gson, so malformed JSON such as "{a" becomes an error
        // state even though the status was a success.
        if (jsonRegex.matches(response.body)) {
            val type = object : TypeToken<Unit?>() {}.type
            emit(DataState.success(gson.fromJson(response.body, type) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Unit")))
        } else {
            // A non-JSON text body is ignored and still reported as success.
            emit(DataState.success(Unit))
        }
    }.catch { emit(DataState.error(it)) }

}
