package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {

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
            val client = getHttpClient()
            val request = HttpRequest(
                HttpMethod.GET,
                Endpoints.Atlas.DEVICE_SETTINGS.endpoint,
                name = Endpoints.Atlas.DEVICE_SETTINGS.name,
                params = listOf("space_id" to spaceId, "device_id" to deviceId)
            )

            // Checks the status code and decodes the JSON body before emitting it
            client.suspendExecuteRequest(request).parse<DeviceSetting> {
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
            val client = getHttpClient()

            // All ids travel as one EQ filter value joined by commas, e.g. ["a", "b"] becomes
            // "a,b".
            val request = HttpRequest(
                HttpMethod.GET,
                Endpoints.Atlas.DEVICE_LIST_SETTINGS.endpoint,
                name = Endpoints.Atlas.DEVICE_LIST_SETTINGS.name,
                params = listOf("space_id" to spaceId),
                filters = listOf(
                    Triple(
                        "device_ids",
                        Operand.EQ,
                        deviceIds.joinToString(",")
                    )
                )
            )

            // Checks the status code and decodes the JSON body before emitting it
            client.suspendExecuteRequest(request).parse<List<DeviceSetting>> {
                emit(DataState.success(it))
            }

        }.catch { e ->
            emit(DataState.error(e))
        }
}
