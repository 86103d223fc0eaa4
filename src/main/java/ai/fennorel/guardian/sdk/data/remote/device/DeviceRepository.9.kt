package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.DeviceModel
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.koin.java.KoinJavaComponent.inject

class DeviceRepository {
    /**
     * Cold flow: each collection sends a new GET and emits exactly one DataState, either success
     * or error, because the catch below turns any thrown failure into an emitted error.
     */
    fun getDeviceModel(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<DeviceModel>> = flow {
        val httpClient = getHttpClient()
        val request = HttpRequest(
            httpMethod = HttpMethod.GET,
            endpoint = Endpoints.Atlas.DEVICE_MODEL.endpoint,
            path = Endpoints.Atlas.DEVICE_MODEL.name,
            queryParams = listOf(
                Pair("space_id", spaceId),
                Pair("device_id", deviceId)
            )
        )
        val response = httpClient.suspendExecuteRequest(request)
        // Resolved lazily through Koin, so Gson is fetched only when a body reaches the JSON
        // branch.
        val gson: Gson by inject(Gson::class.java)

        // Throwing here routes non-success statuses to the catch, which then attaches the response
        // code to the error.
        if (response.code !in success)
            throw HttpException(response)

        // Only bodies that look like a JSON object or array are deserialized
        val returnData: DeviceModel =
            if (response.body.isEmpty()) {
                Unit as DeviceModel
            } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body)) {
                gson.fromJson<DeviceModel>(response.body, object : TypeToken<DeviceModel>() {}.type) as DeviceModel
            } else {
                Unit as DeviceModel
            }

        emit(DataState.success(returnData))

    }.catch { cause ->
        when (cause) {
            is HttpException ->
                emit(DataState.error("Failed to get device model", cause, cause.responseCode))
            else ->
            {
                // Failures other than HTTP status (transport, parsing, casts) carry no response
                // code.
                emit(DataState.error("Failed to get device model", cause))
            }
        }
    }
    
    /**
     * Each collection re-sends the POST, so collecting this flow twice requests the format twice.
     */
    fun formatSDCard(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<Unit>> = flow{
        val httpClient = getHttpClient()
        val request = HttpRequest(
            httpMethod = HttpMethod.POST,
            endpoint = Endpoints.Atlas.FORMAT_SDCARD.endpoint,
            path = Endpoints.Atlas.FORMAT_SDCARD.name,
            queryParams = listOf(
                Pair("space_id", spaceId),
                Pair("device_id", deviceId)
            )
        )
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject(Gson::class.java)

        // Same status rule as getDeviceModel: the error carries the response code.
        if (response.code !in success)
            throw HttpException(response)

        // Only bodies that look like a JSON object or array are deserialized
        val returnData: Unit =
            if (response.body.isEmpty()) {
                Unit
            } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body)) {
                gson.fromJson<Unit>(response.body, object : TypeToken<Unit>() {}.type) as Unit
            } else {
                Unit
            }
        emit(DataState.success(returnData))
        
    }.catch { cause ->
        when (cause) {
            is HttpException ->
                emit(DataState.error("Failed to remote format sdcard", cause, cause.responseCode))
            else ->
            {
                emit(DataState.error("Failed to remote format sdcard", cause))
            }
        }
    }

}
