package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.cluster.DeviceCluster
import ai.fennorel.guardian.sdk.data.entity.request.BitrateRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.koin.java.KoinJavaComponent.inject

class DeviceRepository {

    /**
     * Cold flow: the POST is sent only when collected, and sent again on every new collection.
     */
    fun updateBitrate(
        spaceId: String,
        deviceId: String,
        request: BitrateRequest
    ): Flow<DataState<Unit>> {
        return flow {
            val response = getHttpClient()
                .suspendExecuteRequest(
                    request = HttpRequest(
                        method = HttpMethod.POST,
                        url = Endpoints.Atlas.UPDATE_BITRATE.endpoint,
                        endpoint = Endpoints.Atlas.UPDATE_BITRATE.name,
                        body = request,
                        params = listOf("space_id" to spaceId, "device_id" to deviceId)
                    )
                )

            // Resolved lazily through Koin on first access, so only bodies that pass the JSON
            // check touch it.
            val gson: Gson by inject(Gson::class.java)

            if (response.code in success) {
                // parse json body
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit))
                } else {
                    // Only a body wrapped in braces or brackets counts as JSON. Since . does not
                    // match line breaks, a body spread over several lines takes the non-JSON
                    // branch.
                    val isValidJson = response.body
                        .matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))

                    if (isValidJson) {
                        val data = gson
                            .fromJson<Unit>(response.body, object : TypeToken<Unit>() {}.type) as Unit

                        emit(DataState.success(data))
                    } else {
                        // A successful status with a non-JSON body is still reported as success.
                        emit(DataState.success(Unit))
                    }

                }
            } else {
                // Any status outside success becomes an HttpException, which the catch below logs
                // and rethrows.
                throw HttpException(response)
            }
        }.catch { e ->
            if (e.message != null) {
                Log.e("AppGuardian", e.message.orEmpty())
            }

            throw e
        }
    }

    fun getDeviceCluster(
        spaceId: String,
        deviceId: String,
    ): Flow<DataState<DeviceCluster>> {
        // Same cold-flow behaviour as updateBitrate: each collection issues a new GET.
        return flow {
            val response = getHttpClient()
                .suspendExecuteRequest(
                    request = HttpRequest(
                        method = HttpMethod.GET,
                        url = Endpoints.Atlas.DEVICE_CLUSTER.endpoint,
                        endpoint = Endpoints.Atlas.DEVICE_CLUSTER.name,
                        params = listOf("space_id" to spaceId, "device_id" to deviceId)
                    )
                )

            val gson: Gson by inject(Gson::class.java)

            if (response.code in success) {
                // parse json body
                if (response.body.isEmpty()) {
                    // An empty body is passed on as Unit cast to the expected type
                    emit(DataState.success(Unit as DeviceCluster))
                } else {
                    val isValidJson = response.body
                        .matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))

                    if (isValidJson) {
                        val data = gson
                            .fromJson<DeviceCluster>(response.body, object : TypeToken<DeviceCluster>() {}.type) as DeviceCluster

                        emit(DataState.success(data))
                    } else {
                        emit(DataState.success(Unit as DeviceCluster))
                    }
                }
            } else {
                throw HttpException(response)
            }
        }.catch { e ->
            if (e.message != null) {
                Log.e("AppGuardian", e.message.orEmpty())
            }

            throw e
        }
    }
}
