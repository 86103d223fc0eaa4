package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.di.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {

    private val httpClient: HttpClient by inject()
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Cold flow: each collection sends a new request and emits exactly one DataState, success or
     * error.
     */
    fun getDevices(spaceId: String): Flow<DataState<PaginatedResponse<Device>>> {
        return flow {
            val request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.DEVICES.endpoint,
                name = Endpoints.Atlas.DEVICES.name,
                queries = listOf(
                    Pair("space_id", spaceId)
                )
            )
            val response = httpClient.suspendExecuteRequest(request)
            val gson: Gson by inject()
            // Any code outside success is thrown as HttpException and turned into an error state
            // by catch, so collectors get it as a DataState, not an exception.
            if (response.code in success) {
                // Empty or non-JSON bodies are passed on as Unit
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit as PaginatedResponse<Device>))
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body)){
                    val objectType =
                        object : com.google.gson.reflect.TypeToken<PaginatedResponse<Device>>() {}.type
                    val responseObj =
                        gson.fromJson<Any>(response.body, objectType) as PaginatedResponse<Device>
                    emit(DataState.success(responseObj))
                } else {
                    emit(DataState.success(Unit as PaginatedResponse<Device>))
                }
            } else {
                throw HttpException(response)
            }
        }.catch {
            emit(DataState.error(it))
        }
    }

    /**
     * Same flow shape as getDevices; both ids go in the query string, not the path.
     */
    fun getDevice(spaceId: String, deviceId: String): Flow<DataState<Device>> {
        return flow {
            val request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.DEVICE.endpoint,
                name = Endpoints.Atlas.DEVICE.name,
                queries = listOf(
                    Pair("space_id", spaceId),
                    Pair("device_id", deviceId)
                )
            )
            val response = httpClient.suspendExecuteRequest(request)
            val gson: Gson by inject()
            if (response.code in success) {
                // Empty or non-JSON bodies are passed on as Unit
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit as Device))
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body)) {
                    val objectType =
                        object : com.google.gson.reflect.TypeToken<Device>() {}.type
                    val responseObj =
                        gson.fromJson<Any>(response.body, objectType) as Device
                    emit(DataState.success(responseObj))
                } else {
                    emit(DataState.success(Unit as Device))
                }
            } else {
                throw HttpException(response)
            }
        }.catch {
            emit(DataState.error(it))
        }
    }
}
