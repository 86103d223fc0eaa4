package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceLightSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {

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
}
