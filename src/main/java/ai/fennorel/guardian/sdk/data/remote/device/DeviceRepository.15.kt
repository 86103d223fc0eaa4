package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.Notification
import ai.fennorel.guardian.sdk.data.entity.response.ActivityZonesResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.NetworkException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.koin.java.KoinJavaComponent

class DeviceRepository {

    // Empty and non-JSON bodies yield Unit cast to T; JSON bodies are read with Gson.
    private inline fun <reified T> parseResponse(response: HttpResponse): T {
        // Resolved lazily through Koin, so Gson is looked up only when a body reaches the JSON
        // branch.
        val gson: Gson by KoinJavaComponent.inject<Gson>(Gson::class.java)
        return when {
            response.body.isEmpty() -> {
                Unit as T
            }

            // The whole body must start with { or [ and end with } or ], ignoring outer
            // whitespace. Since . does not match line breaks, bodies with newlines between the
            // brackets fall through to the else branch.
            response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")) -> {
                gson.fromJson<Any?>(response.body, object : TypeToken<T>() {}.type) as T
            }

            else -> {
                Unit as T
            }
        }
    }

    fun updateNotificationSettings(
        spaceId: String, deviceId: String, request: Notification
    ): Flow<DataState<Unit>> = flow {
        // The space and device ids go in headers, not in the endpoint path.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.UPDATE_NOTIFICATION_SETTINGS.endpoint,
                name = Endpoints.Atlas.UPDATE_NOTIFICATION_SETTINGS.name,
                body = request,
                headers = listOf(
                    "space_id" to spaceId,
                    "device_id" to deviceId
                )
            )
        )
        // Any code outside success throws HttpException, which the catch below emits as
        // DataState.exception.
        val data = if (response.code in success) {
            parseResponse<Unit>(response)
        } else throw HttpException(response)
        emit(DataState.success(data))
    }.catch { exception ->
        when (exception) {
            is NetworkException -> emit(
                DataState.networkError(exception.networkError, exception.message)
            )

            else -> {
                // Everything except NetworkException ends up here, including HttpException and
                // parse or cast failures, so the flow always ends with one emitted state.
                emit(DataState.exception(exception))
            }
        }
    }

    fun getActivityZones(spaceId: String): Flow<DataState<ActivityZonesResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.GET_ACTIVITY_ZONES.endpoint,
                name = Endpoints.Atlas.GET_ACTIVITY_ZONES.name,
                headers = listOf("space_id" to spaceId)
            )
        )
        val data = if (response.code in success) {
            parseResponse<ActivityZonesResponse>(response)
        } else throw HttpException(response)
        emit(DataState.success(data))
    }.catch { exception ->
        when (exception) {
            is NetworkException -> emit(
                DataState.networkError(exception.networkError, exception.message)
            )

            else -> {
                emit(DataState.exception(exception))
            }
        }
    }
}
