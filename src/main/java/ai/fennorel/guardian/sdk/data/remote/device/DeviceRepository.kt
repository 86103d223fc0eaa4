package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.AiDetection
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.DeviceModel
import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.LatestFirmware
import ai.fennorel.guardian.sdk.data.entity.Notification
import ai.fennorel.guardian.sdk.data.entity.PairingSession
import ai.fennorel.guardian.sdk.data.entity.PairingStatusResponse
import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import ai.fennorel.guardian.sdk.data.entity.cluster.DeviceCluster
import ai.fennorel.guardian.sdk.data.entity.request.AiSettingsRequest
import ai.fennorel.guardian.sdk.data.entity.request.BitrateRequest
import ai.fennorel.guardian.sdk.data.entity.request.MoveRequest
import ai.fennorel.guardian.sdk.data.entity.request.PairingSessionRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterAttributeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceLightSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.ActivityZonesResponse
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse
import ai.fennorel.guardian.sdk.data.entity.response.PaginatedResponse
import ai.fennorel.guardian.sdk.data.entity.response.StreamingCredentialsResponse
import ai.fennorel.guardian.sdk.data.enums.DeviceStatus
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Each call returns a cold flow, so the request is sent only when it is collected. Every exception
 * thrown inside, including a non-success status, reaches the collector as DataState.error.
 *
 * Keeps no state; each call returns a new flow that does nothing until collected.
 *
 * Each method returns a cold flow, so the request is sent once per collection and not when the
 * method is called.
 *
 * Each call returns a new flow.
 */
class DeviceRepository {

    private val httpClient: HttpClient by inject()
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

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
                paths = listOf(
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
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)){
                    val objectType =
                        object : TypeToken<PaginatedResponse<Device>>() {}.type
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
     * Same flow shape as getDevices; both ids fill the path placeholders.
     */
    fun getDevice(spaceId: String, deviceId: String): Flow<DataState<Device>> {
        return flow {
            val request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.DEVICE.endpoint,
                name = Endpoints.Atlas.DEVICE.name,
                paths = listOf(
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
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
                    val objectType =
                        object : TypeToken<Device>() {}.type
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

    fun updateDevice(spaceId: String, deviceId: String, request: UpdateDeviceRequest): Flow<DataState<Device>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.DEVICE.endpoint,
            name = Endpoints.Atlas.DEVICE.name,
            body = request,
            paths = listOf("space_id" to spaceId, "device_id" to deviceId)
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
        val jsonRegex = """^\s*(\{.*\}|\[.*\])\s*$""".toRegex(RegexOption.DOT_MATCHES_ALL)
        if (jsonRegex.matches(response.body)) {
            val type = object : TypeToken<Device?>() {}.type
            // Gson may yield null here; that becomes a NullPointerException and is reported as an
            // error state.
            emit(DataState.success(gson.fromJson<Device>(response.body, type) ?: throw NullPointerException("null cannot be cast to non-null type ai.fennorel.guardian.sdk.data.entity.Device")))
        } else {
            emit(DataState.success(Unit as Device))
        }
    }.catch { emit(DataState.error(it)) }

    fun deleteDevice(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.DELETE,
            endpoint = Endpoints.Atlas.DEVICE.endpoint,
            name = Endpoints.Atlas.DEVICE.name,
            paths = listOf("space_id" to spaceId, "device_id" to deviceId)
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
        val jsonRegex = """^\s*(\{.*\}|\[.*\])\s*$""".toRegex(RegexOption.DOT_MATCHES_ALL)
        // A JSON body still goes through Gson, so malformed JSON such as "{a" becomes an error
        // state even though the status was a success.
        if (jsonRegex.matches(response.body)) {
            val type = object : TypeToken<Unit?>() {}.type
            emit(DataState.success(gson.fromJson<Unit>(response.body, type) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Unit")))
        } else {
            // A non-JSON text body is ignored and still reported as success.
            emit(DataState.success(Unit))
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * Cold flow: the PATCH is sent on each collection, not on this call. Request or parse failures
     * arrive as DataState.error instead of being thrown; errors thrown by the collector are not
     * caught.
     */
    fun updateDeviceSetting(
        spaceId: String,
        deviceId: String,
        request: UpdateDeviceSettingRequest
    ): Flow<DataState<DeviceSetting>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.DEVICE_SETTINGS.endpoint,
                Endpoints.Atlas.DEVICE_SETTINGS.name,
                request,
                listOf(
                    "space_id" to spaceId,
                    "device_id" to deviceId
                )
            )
        ).parse<DeviceSetting> {
            // Success is emitted only if parse runs this block, so the flow can complete empty.
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * Same contract as updateDeviceSetting with its own endpoint; the reply is still read as a
     * DeviceSetting.
     */
    fun updateDeviceLightMode(
        spaceId: String,
        deviceId: String,
        request: UpdateDeviceLightSettingRequest
    ): Flow<DataState<DeviceSetting>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.UPDATE_DEVICE_LIGHT_SETTING.endpoint,
                Endpoints.Atlas.UPDATE_DEVICE_LIGHT_SETTING.name,
                request,
                listOf(
                    "space_id" to spaceId,
                    "device_id" to deviceId
                )
            )
        ).parse<DeviceSetting> {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * Fetch the settings for a single device.
     *
     * @param spaceId Identifier of the space to which the device belongs.
     * @param deviceId Identifier of the device whose settings should be fetched.
     * @return Flow emitting the [DeviceSetting] of the device.
     */
    fun getDeviceSetting(spaceId: String, deviceId: String): Flow<DataState<DeviceSetting>> =
        flow {
            // Built inside the flow body, so no request goes out until collection, and each new
            // collection sends a fresh request.
            val request = HttpRequest(
                HttpMethod.GET,
                Endpoints.Atlas.DEVICE_SETTINGS.endpoint,
                name = Endpoints.Atlas.DEVICE_SETTINGS.name,
                paths = listOf("space_id" to spaceId, "device_id" to deviceId)
            )

            // Checks the status code and decodes the JSON body before emitting it
            httpClient.suspendExecuteRequest(request).parse<DeviceSetting> {
                emit(DataState.success(it))
            }

        }.catch {
            // Failures from building the client, sending the request or decoding the body arrive
            // here and become a single error emission, so collectors see a DataState instead of an
            // exception. Exceptions thrown by the downstream collector are not caught.
            emit(DataState.error(it))
        }

    /**
     * Fetch the settings for a list of devices.
     *
     * @param spaceId Identifier of the space to which the devices belong.
     * @param deviceIds List of device identifiers whose settings should be fetched.
     * @return Flow emitting the list of [DeviceSetting] objects of the devices.
     */
    fun getDeviceSettings(spaceId: String, deviceIds: List<String>): Flow<DataState<List<DeviceSetting>>> =
        flow {
            // All ids travel as one EQ filter value joined by commas, e.g. ["a", "b"] becomes
            // "a,b".
            val request = HttpRequest(
                HttpMethod.GET,
                Endpoints.Atlas.DEVICE_LIST_SETTINGS.endpoint,
                name = Endpoints.Atlas.DEVICE_LIST_SETTINGS.name,
                paths = listOf("space_id" to spaceId),
                queries = listOf(
                    Triple(
                        "device_ids",
                        Operand.EQ,
                        deviceIds.joinToString(",")
                    )
                )
            )

            // Checks the status code and decodes the JSON body before emitting it
            httpClient.suspendExecuteRequest(request).parse<List<DeviceSetting>> {
                emit(DataState.success(it))
            }

        }.catch { e ->
            emit(DataState.error(e))
        }

    // ======================= streaming credentials ========================== //

    /**
     * Fetches the streaming credentials of a device.
     *
     * @param spaceId owning space identifier.
     * @param deviceId target device identifier.
     * @return [Flow] emitting [DataState] with the credentials.
     */
    fun getStreamingCredentials(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<StreamingCredentialsResponse>> = flow {
        // The client is obtained inside the flow block, so a failure here also reaches catch and
        // becomes an error state rather than throwing to the caller.
        // device_id goes in as an equals query filter, not a path segment; only space_id fills a
        // URL parameter.
        val getStreamingCredentialsRequest = HttpRequest(
            HttpMethod.GET,
            Endpoints.Atlas.DEVICE_STREAM_CREDENTIALS.endpoint,
            Endpoints.Atlas.DEVICE_STREAM_CREDENTIALS.name,
            paths = listOf(KEY_SPACE_ID to spaceId),
            queries = listOf(Triple(KEY_DEVICE_ID, Operand.EQ, deviceId))
        )

        // The flow is cold, so every collection sends its own request.
        val response = httpClient.suspendExecuteRequest(getStreamingCredentialsRequest)

        // Throws on a non-success status code, otherwise hands the parsed body on.
        response.parse<StreamingCredentialsResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }


    // ==================== latest firmware version ======================== //

    /**
     * Fetches the latest firmware version for a device.
     *
     * @param spaceId owning space identifier.
     * @param deviceId target device identifier.
     * @return [Flow] emitting [DataState] with the latest firmware version.
     */
    fun getLatestFirmwareVersion(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<LatestFirmwareVersionResponse>> = flow {
        // Here both ids are URL parameters, unlike the credentials request, which filters on
        // device_id in the query.
        val getLatestFirmwareVersionRequest = HttpRequest(
            HttpMethod.GET,
            Endpoints.Atlas.DEVICE_LATEST_FIRMWARE.endpoint,
            Endpoints.Atlas.DEVICE_LATEST_FIRMWARE.name,
            paths = listOf(KEY_SPACE_ID to spaceId, KEY_DEVICE_ID to deviceId)
        )

        val response = httpClient.suspendExecuteRequest(getLatestFirmwareVersionRequest)

        // Throws on a non-success status code, otherwise hands the parsed body on.
        response.parse<LatestFirmwareVersionResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * Any success code yields DataState.success(Unit), whatever the body holds.
     */
    fun updateFirmware(spaceId: String, deviceId: String, request: UpdateFirmwareRequest): Flow<DataState<Unit>> {
        return flow {
            val response = httpClient.suspendExecuteRequest(
                request = HttpRequest(
                    method = HttpMethod.POST,
                    endpoint = Endpoints.Atlas.UPDATE_DEVICE_FIRMWARE.endpoint,
                    name = Endpoints.Atlas.UPDATE_DEVICE_FIRMWARE.name,
                    body = request,
                    paths = listOf("space_id" to spaceId, "device_id" to deviceId)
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
                    if (response.body matches "^\\s*(\\{.*\\}|\\[.*\\])\\s*$".toRegex(RegexOption.DOT_MATCHES_ALL)) {
                        val type: Type = object : TypeToken<Unit>() {}.type
                        val result = gson.fromJson<Unit>(response.body, type) as Unit
                        emit(DataState.success(result))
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
            val response = httpClient.suspendExecuteRequest(
                request = HttpRequest(
                    method = HttpMethod.GET,
                    endpoint = Endpoints.Atlas.FIRMWARE_UPDATE_STATUS.endpoint,
                    name = Endpoints.Atlas.FIRMWARE_UPDATE_STATUS.name,
                    paths = listOf("space_id" to spaceId, "device_id" to deviceId)
                )
            )
            val gson: Gson by inject()
            if (response.code in success) {
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit as FirmwareUpdateStatusResponse))
                } else {
                    // Only bodies shaped like a JSON object or array are parsed
                    if (response.body matches "^\\s*(\\{.*\\}|\\[.*\\])\\s*$".toRegex(RegexOption.DOT_MATCHES_ALL)) {
                        val type: Type = object : TypeToken<FirmwareUpdateStatusResponse>() {}.type
                        val status = gson.fromJson<FirmwareUpdateStatusResponse>(response.body, type) as FirmwareUpdateStatusResponse
                        emit(DataState.success(status))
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

    /**
     * Gets latest firmware for all devices in the specified space.
     * @param spaceId The ID of the space to get firmware for.
     * @return A Flow emitting DataState containing list of firmware information.
     */
    fun getLatestFirmwareForAllDevices(
        spaceId: String,
    ): Flow<DataState<List<LatestFirmware>>> = flow {
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.LATEST_FIRMWARE.endpoint,
            name = Endpoints.Atlas.LATEST_FIRMWARE.name,
            paths = listOf(
                "space_id" to spaceId
            )
        )
        // Nothing is sent until the flow is collected; an exception here or in parse skips the
        // emit and goes to the catch below.
        val response = httpClient.suspendExecuteRequest(request)
        // parse throws HttpException for non-success codes and decodes a JSON body
        response.parse<List<LatestFirmware>>().let { emit(DataState.success(it)) }
    }.catch { latestFirmwareErrorHandler(it) }

    /**
     * Sends a PTZ (Pan-Tilt-Zoom) move command for a device.
     *
     * @param spaceId The ID of the space containing the target device.
     * @param deviceId The ID of the device to move.
     * @param moveRequest The MoveRequest describing the movement.
     * @return A Flow emitting DataState of Unit on success.
     */
    fun ptzMove(
        spaceId: String,
        deviceId: String,
        moveRequest: MoveRequest
    ): Flow<DataState<Unit>> = flow {
        val request = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.PTZ_MOVE.endpoint,
            name = Endpoints.Atlas.PTZ_MOVE.name,
            body = moveRequest,
            paths = listOf(
                "space_id" to spaceId,
                "device_id" to deviceId
            )
        )
        // The flow is cold: the request goes out only on collection, and every new collection
        // sends the move command again.
        val response = httpClient.suspendExecuteRequest(request)
        // Parsing as Unit still sends a non-success status through parse, so the failure reaches
        // ptzMoveErrorHandler instead of emitting success.
        response.parse<Unit>().let { emit(DataState.success(it)) }
    }.catch { ptzMoveErrorHandler(it) }

    /**
     * Reports the failure as an error state on this flow instead of rethrowing it.
     */
    private suspend fun FlowCollector<DataState<List<LatestFirmware>>>.latestFirmwareErrorHandler(
        throwable: Throwable
    ) {
        emit(DataState.error(throwable))
    }

    /**
     * Reports the failure as an error state on this flow instead of rethrowing it.
     */
    private suspend fun FlowCollector<DataState<Unit>>.ptzMoveErrorHandler(throwable: Throwable) {
        emit(DataState.error(throwable))
    }

    /**
     * Cold flow: the POST is sent only when collected, and again on every collection. Failures
     * from the request or parse are emitted as DataState.error rather than thrown; exceptions from
     * the collector itself are not caught.
     */
    fun ptzReset(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.PTZ_RESET.endpoint,
                name = Endpoints.Atlas.PTZ_RESET.name,
                paths = listOf(Pair("space_id", spaceId), Pair("device_id", deviceId)),
            )
        ).parse<Unit> { emit(DataState.success(it)) }
    }.catch { cause -> emit(DataState.error(cause)) }

    /**
     * Same contract as ptzReset; only the endpoint differs.
     */
    fun ptzStop(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.PTZ_STOP.endpoint,
                name = Endpoints.Atlas.PTZ_STOP.name,
                paths = listOf(Pair("space_id", spaceId), Pair("device_id", deviceId)),
            )
        ).parse<Unit> { emit(DataState.success(it)) }
    }.catch { cause -> emit(DataState.error(cause)) }

    /**
     * Cold flow: each collection sends a new GET and emits exactly one DataState, either success
     * or error, because the catch below turns any thrown failure into an emitted error.
     */
    fun getDeviceModel(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<DeviceModel>> = flow {
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.DEVICE_MODEL.endpoint,
            name = Endpoints.Atlas.DEVICE_MODEL.name,
            paths = listOf(
                Pair("space_id", spaceId),
                Pair("device_id", deviceId)
            )
        )
        val response = httpClient.suspendExecuteRequest(request)
        // Resolved lazily through the injector, so Gson is fetched only when a body reaches the
        // JSON branch.
        val gson: Gson by inject()

        // Throwing here routes non-success statuses to the catch, which then attaches the response
        // code to the error.
        if (response.code !in success)
            throw HttpException(response)

        // Only bodies that look like a JSON object or array are deserialized
        val returnData: DeviceModel =
            if (response.body.isEmpty()) {
                Unit as DeviceModel
            } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
                gson.fromJson<DeviceModel>(response.body, object : TypeToken<DeviceModel>() {}.type) as DeviceModel
            } else {
                Unit as DeviceModel
            }

        emit(DataState.success(returnData))

    }.catch { cause ->
        // Failures other than HTTP status (transport, parsing, casts) carry no response
        // code.
        emit(DataState.error(cause))
    }
    
    /**
     * Each collection re-sends the POST, so collecting this flow twice requests the format twice.
     */
    fun formatSDCard(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<Unit>> = flow{
        val request = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.FORMAT_SDCARD.endpoint,
            name = Endpoints.Atlas.FORMAT_SDCARD.name,
            paths = listOf(
                Pair("space_id", spaceId),
                Pair("device_id", deviceId)
            )
        )
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()

        // Same status rule as getDeviceModel: the error carries the response code.
        if (response.code !in success)
            throw HttpException(response)

        // Only bodies that look like a JSON object or array are deserialized
        val returnData: Unit =
            if (response.body.isEmpty()) {
                Unit
            } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
                gson.fromJson<Unit>(response.body, object : TypeToken<Unit>() {}.type) as Unit
            } else {
                Unit
            }
        emit(DataState.success(returnData))
        
    }.catch { cause ->
        emit(DataState.error(cause))
    }

    private val retryInterval = 3000L
    private val retryTimeout = 20000L
    /**
     * Any exception, including the HttpException thrown for a non-success code, is emitted by
     * the catch as DataState.error.
     */
    fun wakeUpDevice(
        spaceId: String,
        deviceId: String
    ): Flow<DataState<Unit>> = flow {
        val request =
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.WAKE_UP_DEVICE.endpoint,
                name = Endpoints.Atlas.WAKE_UP_DEVICE.name,
                paths = listOf("space_id" to spaceId, "device_id" to deviceId)
            )
        val response = httpClient.suspendExecuteRequest(request = request)
        if (response.code !in success) {
            throw HttpException(response = response)
        }
        // Only a JSON-looking body is run through Gson; any other body yields Unit directly
        if (response.body.isEmpty()) {
            emit(DataState.success(data = Unit))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
            val data = Gson().fromJson<Any?>(response.body, object : TypeToken<Unit>() {}.type) as Unit
            emit(DataState.success(data = data))
        } else {
            emit(DataState.success(data = Unit))
        }
    }.catch { emit(DataState.error(it)) }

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

    /**
     * Device API
     */
    fun createPairingSession(
        spaceId: String,
        pairingSessionRequest: PairingSessionRequest,
    ): Flow<DataState<PairingSession>> {
        // Nothing is sent until the flow is collected, and each collection sends a new request.
        // Any exception thrown inside this block, including HttpException, is caught below and
        // emitted as DataState.error, so collectors get errors as values.
        return flow {
            // The spaceId fills the {space_id} path placeholder. name holds the
            // endpoint's enum name rather than its URL.
            val httpRequest = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.PAIRING_SESSION.endpoint,
                name = Endpoints.Atlas.PAIRING_SESSION.name,
                body = pairingSessionRequest,
                paths = listOf("space_id" to spaceId)
            )
            val response: HttpResponse = httpClient.suspendExecuteRequest(httpRequest)
            val gson: Gson by inject()

            // Only codes in the success range reach parsing. Every other code ends in
            // HttpException.
            when (response.code) {
                in success -> {
                    if (response.body.isEmpty()) {
                        // Handle success without data if needed
                        emit(DataState.success(Unit as PairingSession))
                    } else {
                        when {
                            // Only bodies that look like a JSON object or array are parsed
                            Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body) -> {
                                val responseBody = gson.fromJson<PairingSession>(response.body, object : TypeToken<PairingSession>() {}.type) as PairingSession
                                emit(DataState.success(responseBody))
                            }
                            else -> {
                                // Handle success without JSON parsing if needed
                                emit(DataState.success(Unit as PairingSession))
                            }
                        }
                    }
                }
                else -> {
                    // This is thrown rather than emitted so that the catch operator turns it into
                    // DataState.error with the response attached.
                    throw HttpException(response)
                }
            }
        }.catch { emit(DataState.error(it)) }
    }

    fun getPairingSessionStatus(
        spaceId: String,
        sessionKey: String,
    ): Flow<DataState<PairingStatusResponse>> {
        // This works like createPairingSession: it is cold, sends one request per collection, and
        // reports failures as DataState.error.
        return flow {
            // Both space_id and session_key fill path placeholders and no body is sent.
            val httpRequest = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.PAIRING_SESSION_STATUS.endpoint,
                name = Endpoints.Atlas.PAIRING_SESSION_STATUS.name,
                paths = listOf(
                    "space_id" to spaceId,
                    "session_key" to sessionKey
                )
            )
            val response: HttpResponse = httpClient.suspendExecuteRequest(httpRequest)
            val gson: Gson by inject()

            when (response.code) {
                in success -> {
                    if (response.body.isEmpty()) {
                        // Handle success without data if needed
                        emit(DataState.success(Unit as PairingStatusResponse))
                    } else {
                        when {
                            // Only bodies that look like a JSON object or array are parsed
                            Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body) -> {
                                val responseBody = gson.fromJson<PairingStatusResponse>(response.body, object : TypeToken<PairingStatusResponse>() {}.type) as PairingStatusResponse
                                emit(DataState.success(responseBody))
                            }
                            else -> {
                                // Handle success without JSON parsing if needed
                                emit(DataState.success(Unit as PairingStatusResponse))
                            }
                        }
                    }
                }
                else -> {
                    // As above, the catch operator converts this into DataState.error.
                    throw HttpException(response)
                }
            }
        }.catch { emit(DataState.error(it)) }
    }

    /**
     * Cold flow: the POST is sent only when collected, and sent again on every new collection.
     */
    fun updateBitrate(
        spaceId: String,
        deviceId: String,
        request: BitrateRequest
    ): Flow<DataState<Unit>> {
        return flow {
            val response = httpClient
                .suspendExecuteRequest(
                    request = HttpRequest(
                        method = HttpMethod.POST,
                        endpoint = Endpoints.Atlas.UPDATE_BITRATE.endpoint,
                        name = Endpoints.Atlas.UPDATE_BITRATE.name,
                        body = request,
                        paths = listOf("space_id" to spaceId, "device_id" to deviceId)
                    )
                )

            // Resolved lazily through the injector on first access, so only bodies that pass the
            // JSON check touch it.
            val gson: Gson by inject()

            if (response.code in success) {
                // parse json body
                if (response.body.isEmpty()) {
                    emit(DataState.success(Unit))
                } else {
                    // Only a body wrapped in braces or brackets counts as JSON. Since . does not
                    // match line breaks, a body spread over several lines takes the non-JSON
                    // branch.
                    val isValidJson = response.body
                        .matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))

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
                // and emits as DataState.error.
                throw HttpException(response)
            }
        }.catch { e ->
            if (e.message != null) {
                Log.e("AppGuardian", e.message.orEmpty())
            }

            emit(DataState.error(e))
        }
    }

    fun getDeviceCluster(
        spaceId: String,
        deviceId: String,
    ): Flow<DataState<DeviceCluster>> {
        // Same cold-flow behaviour as updateBitrate: each collection issues a new GET.
        return flow {
            val response = httpClient
                .suspendExecuteRequest(
                    request = HttpRequest(
                        method = HttpMethod.GET,
                        endpoint = Endpoints.Atlas.DEVICE_CLUSTER.endpoint,
                        name = Endpoints.Atlas.DEVICE_CLUSTER.name,
                        paths = listOf("space_id" to spaceId, "device_id" to deviceId)
                    )
                )

            val gson: Gson by inject()

            if (response.code in success) {
                // parse json body
                if (response.body.isEmpty()) {
                    // An empty body is passed on as Unit cast to the expected type
                    emit(DataState.success(Unit as DeviceCluster))
                } else {
                    val isValidJson = response.body
                        .matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))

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

            emit(DataState.error(e))
        }
    }

    // This part of DeviceRepository holds the cluster update requests, which send a
    // PATCH, parse the reply into a Cluster and emit the result as a flow of DataState.
    /**
     * Cold flow: the PATCH is sent only when the flow is collected, and sent again on each new
     * collection. A failure reaches the collector as an error state, not as a thrown exception.
     */
    fun updateCluster(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        request: UpdateClusterRequest
    ): Flow<DataState<Cluster>> = flow {
        val endpoint = Endpoints.Atlas.UPDATE_CLUSTER

        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = endpoint.endpoint,
            name = endpoint.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId,
                "device_id" to deviceId,
                "cluster_id" to clusterId
            )
        )

        // Throws HttpException on a non-success status, otherwise parses the body
        httpClient.suspendExecuteRequest(httpRequest).parse<Cluster> {
            emit(DataState.success(it))
        }
    }.catch {
        // Only upstream failures from the request, parsing or emit become an error state; an
        // exception thrown by the collector itself is rethrown rather than caught here.
        emit(DataState.error(it))
    }

    /**
     * Same flow as updateCluster with attribute_id added to the path, and the reply is still
     * parsed as a whole Cluster.
     */
    fun updateClusterAttribute(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        attributeId: String,
        request: UpdateClusterAttributeRequest
    ): Flow<DataState<Cluster>> = flow {
        val endpoint = Endpoints.Atlas.UPDATE_CLUSTER_ATTRIBUTE

        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = endpoint.endpoint,
            name = endpoint.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId,
                "device_id" to deviceId,
                "cluster_id" to clusterId,
                "attribute_id" to attributeId
            )
        )

        // Throws HttpException on a non-success status, otherwise parses the body
        httpClient.suspendExecuteRequest(httpRequest).parse<Cluster> {
            emit(DataState.success(it))
        }
    }.catch {
        emit(DataState.error(it))
    }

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
                        endpoint = Endpoints.Atlas.CLOUD_SETTINGS.endpoint,
                        name = Endpoints.Atlas.CLOUD_SETTINGS.name,
                        paths =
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
            // Both ids fill path placeholders, and the body carries only the request object.
            val response: HttpResponse =
                httpClient.suspendExecuteRequest(
                    request =
                    HttpRequest(
                        method = HttpMethod.PATCH,
                        endpoint = Endpoints.Atlas.UPDATE_AI_DETECTIONS.endpoint,
                        name = Endpoints.Atlas.UPDATE_AI_DETECTIONS.name,
                        body = request,
                        paths =
                        listOf(
                            "space_id" to spaceId,
                            "device_id" to deviceId,
                        ),
                    ),
                )
            // parse checks the status code and throws HttpException on failure
            response.parse<Unit> { emit(DataState.success(it)) }
        }.catch { e -> emit(DataState.error(e)) }

    // Empty and non-JSON bodies yield Unit cast to T; JSON bodies are read with Gson.
    private inline fun <reified T> parseResponse(response: HttpResponse): T {
        // Resolved lazily through the injector, so Gson is looked up only when a body reaches the
        // JSON branch.
        val gson: Gson by inject()
        return when {
            response.body.isEmpty() -> {
                Unit as T
            }

            // The whole body must start with { or [ and end with } or ], ignoring outer
            // whitespace. Since . does not match line breaks, bodies with newlines between the
            // brackets fall through to the else branch.
            response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)) -> {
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
        // The space and device ids fill the endpoint path placeholders.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.UPDATE_NOTIFICATION_SETTINGS.endpoint,
                name = Endpoints.Atlas.UPDATE_NOTIFICATION_SETTINGS.name,
                body = request,
                paths = listOf(
                    "space_id" to spaceId,
                    "device_id" to deviceId
                )
            )
        )
        // Any code outside success throws HttpException, which the catch below emits as
        // DataState.error.
        val data = if (response.code in success) {
            parseResponse<Unit>(response)
        } else throw HttpException(response)
        emit(DataState.success(data))
    }.catch { exception ->
        // Every failure ends up here, including HttpException and
        // parse or cast failures, so the flow always ends with one emitted state.
        emit(DataState.error(exception))
    }

    fun getActivityZones(spaceId: String): Flow<DataState<ActivityZonesResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.GET_ACTIVITY_ZONES.endpoint,
                name = Endpoints.Atlas.GET_ACTIVITY_ZONES.name,
                paths = listOf("space_id" to spaceId)
            )
        )
        val data = if (response.code in success) {
            parseResponse<ActivityZonesResponse>(response)
        } else throw HttpException(response)
        emit(DataState.success(data))
    }.catch { exception ->
        emit(DataState.error(exception))
    }

    /**
     * Suspends until the first state arrives, and callbacks run in the caller's coroutine context.
     */
    suspend fun updateMotionDetectionState(
        isEnabled: Boolean,
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        AiSettingsRequest(
            cloudAi = AiDetection(isEnabled)
        ).run {
            // Takes only the first state, so an empty flow reports neither success nor error.
            updateAiSettings(spaceId, deviceId, this).firstOrNull()
                ?.also { dataState ->
                    dataState.data?.let { onSuccess.invoke() }
                    // Both callbacks fire if the state has data and an error.
                    dataState.error?.let { onError.invoke(it) }
                }
        }
    }
}

/**
 * @suppress
 */
private const val KEY_SPACE_ID = "space_id"

/**
 * @suppress
 */
private const val KEY_DEVICE_ID = "device_id"
