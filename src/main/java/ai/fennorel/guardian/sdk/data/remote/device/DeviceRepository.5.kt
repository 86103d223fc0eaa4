package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse
import ai.fennorel.guardian.sdk.data.entity.response.StreamingCredentialsResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Keeps no state; each call returns a new flow that does nothing until collected.
 */
internal class DeviceRepository {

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
        val client = getHttpClient()
        // device_id goes in as an equals query filter, not a path segment; only space_id fills a
        // URL parameter.
        val getStreamingCredentialsRequest = HttpRequest(
            HttpMethod.GET,
            Endpoints.Atlas.DEVICE_STREAM_CREDENTIALS.endpoint,
            Endpoints.Atlas.DEVICE_STREAM_CREDENTIALS.name,
            urlParameters = listOf(KEY_SPACE_ID to spaceId),
            queryParameters = listOf(Triple(KEY_DEVICE_ID, Operand.EQ, deviceId))
        )

        // The flow is cold, so every collection sends its own request.
        val response = client.suspendExecuteRequest(getStreamingCredentialsRequest)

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
        val client = getHttpClient()
        // Here both ids are URL parameters, unlike the credentials request, which filters on
        // device_id in the query.
        val getLatestFirmwareVersionRequest = HttpRequest(
            HttpMethod.GET,
            Endpoints.Atlas.DEVICE_LATEST_FIRMWARE.endpoint,
            Endpoints.Atlas.DEVICE_LATEST_FIRMWARE.name,
            urlParameters = listOf(KEY_SPACE_ID to spaceId, KEY_DEVICE_ID to deviceId)
        )

        val response = client.suspendExecuteRequest(getLatestFirmwareVersionRequest)

        // Throws on a non-success status code, otherwise hands the parsed body on.
        response.parse<LatestFirmwareVersionResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

}

/**
 * @suppress
 */
private const val KEY_SPACE_ID = "space_id"

/**
 * @suppress
 */
private const val KEY_DEVICE_ID = "device_id"
