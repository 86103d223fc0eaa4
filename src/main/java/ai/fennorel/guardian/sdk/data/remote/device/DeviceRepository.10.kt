package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.DeviceStatus
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class DeviceRepository {


    private val retryInterval = 3000L
    private val retryTimeout = 20000L
    /**
     * Any exception, including the HttpException thrown for a non-success code, is swallowed by
     * the catch, so a failed call completes without emitting anything.
     */
    fun wakeUpDevice(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<Unit>> = flow {
        val request =
            HttpRequest(
                method = HttpMethod.POST,
                url = Endpoints.Atlas.WAKE_UP_DEVICE.endpoint,
                tag = Endpoints.Atlas.WAKE_UP_DEVICE.name,
                queryParams = listOf("space_id" to spaceId, "device_id" to deviceId)
            )
        val response = getHttpClient().suspendExecuteRequest(request = request)
        val successStatusCodes = success
        // The non-null assertion throws if success is null.
        if (response.code !in successStatusCodes!!) {
            throw HttpException(response = response)
        }
        // Only a JSON-looking body is run through Gson; any other body yields Unit directly
        if (response.body.isEmpty()) {
            emit(DataState.success(data = Unit))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body)) {
            val data = Gson().fromJson<Any?>(response.body, object : TypeToken<Unit>() {}.type) as Unit
            emit(DataState.success(data = data))
        } else {
            emit(DataState.success(data = Unit))
        }
    }.catch { }

    /**
     * The callbacks run on the IO dispatcher, not on the caller's thread. If the wake-up call
     * emits nothing, neither callback is invoked.
     */
    fun isDeviceAwake(
        spaceId: String,
        deviceId: String,
        wokeUp: () -> Unit,
        error: (error: ApiError) -> Unit,
        scope: CoroutineScope
    ) {
        scope.launch(Dispatchers.IO) {
            var requestedInMillis = 0L
            wakeUpDevice(spaceId, deviceId).firstOrNull()?.also { response ->
                if (response.data != null) {
                    // The timeout is measured from when the wake-up response arrived, not from
                    // when it was sent.
                    requestedInMillis = System.currentTimeMillis()
                    checkIfDeviceIsOnline(requestedInMillis,
                        spaceId,
                        deviceId,
                        wokeUp,
                        { isDeviceAwake(spaceId, deviceId, wokeUp, error, scope) },
                        error,
                        scope
                    )
                }
            }?.also { state ->
                if (state.error != null)
                    error(state.error)
            }
        }
    }

    private fun checkIfDeviceIsOnline(
        requestedInMillis: Long,
        spaceId: String,
        deviceId: String,
        isOnline: () -> Unit,
        retry: () -> Unit,
        onError: (error: ApiError) -> Unit,
        coroutineScope: CoroutineScope
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            getDevice(spaceId, deviceId).firstOrNull()?.also { response ->
                if (response.data != null) {
                    // Only the ONLINE value counts as awake; every other status keeps polling.
                    if (response.data.deviceState.status == DeviceStatus.ONLINE.value) {
                        isOnline.invoke()
                    } else if (System.currentTimeMillis() - requestedInMillis > retryTimeout) {
                        retry()
                    } else {
                        // With a 3000 ms interval and a 20000 ms timeout, checks run near 0, 3, …
                        // 21 s, so about eight polls happen before a new wake-up.
                        delay(retryInterval)
                        checkIfDeviceIsOnline(
                            requestedInMillis = requestedInMillis,
                            spaceId = spaceId,
                            deviceId = deviceId,
                            isOnline = isOnline,
                            retry = retry,
                            onError = onError,
                            coroutineScope
                        )
                    }
                }
            }?.also { state ->
                if (state.error != null)
                    onError(state.error)
            }
        }
    }
}
