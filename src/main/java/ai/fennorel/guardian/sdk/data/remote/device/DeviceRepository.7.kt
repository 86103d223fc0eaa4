package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.LatestFirmware
import ai.fennorel.guardian.sdk.data.entity.request.MoveRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {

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
            endpointName = Endpoints.Atlas.LATEST_FIRMWARE.name,
            queryParameters = listOf(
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
            endpointName = Endpoints.Atlas.PTZ_MOVE.name,
            body = moveRequest,
            queryParameters = listOf(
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

}
