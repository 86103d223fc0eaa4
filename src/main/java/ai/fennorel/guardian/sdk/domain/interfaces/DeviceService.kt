package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.DeviceModel
import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.LatestFirmware
import ai.fennorel.guardian.sdk.data.entity.Notification
import ai.fennorel.guardian.sdk.data.entity.PairingSession
import ai.fennorel.guardian.sdk.data.entity.PairingStatusResponse
import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import ai.fennorel.guardian.sdk.data.entity.cluster.DeviceCluster
import ai.fennorel.guardian.sdk.data.entity.request.AiSettingsRequest
import ai.fennorel.guardian.sdk.data.entity.request.MoveRequest
import ai.fennorel.guardian.sdk.data.entity.request.PairingSessionRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterAttributeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.ActivityZonesResponse
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse

interface DeviceService {

    /**
     * Get all devices associated with the space
     * @param spaceId The space ID
     * @param onSuccess Callback for successful devices retrieval
     * @param onError Callback for error handling
     */
    fun getDevices(
        spaceId: String,
        onSuccess: (List<Device>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get device details by id from the server
     * @param spaceId The space ID that device belongs to
     * @param deviceId The device ID
     * @param onSuccess Callback for successful device retrieval
     * @param onError Callback for error handling
     */
    fun getDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Retrieves the device model and associated capabilities for a specified device.
     *
     * @param spaceId The ID of the space to which the device belongs.
     * @param deviceId The unique ID of the device for which the model is requested.
     * @param onSuccess A callback invoked with the [DeviceModel] if the request is successful.
     * @param onError A callback invoked with an [ApiError] if the request fails.
     */
    fun getDeviceModel(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceModel) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Updates the information for a specified device.
     *
     * @param spaceId The ID of the space containing the device.
     * @param deviceId The unique identifier of the device to update.
     * @param request A [UpdateDeviceRequest] object containing the fields to update.
     * @param onSuccess A callback to be invoked with the updated [Device] object upon success.
     * @param onError A callback to handle any API or network errors.
     */
    fun updateDeviceInfo(
        spaceId: String,
        deviceId: String,
        request: UpdateDeviceRequest,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Update device settings by id
     * @param spaceId The space ID that device belongs to
     * @param deviceId The device ID
     * @param deviceSetting device setting details to update
     * @param onSuccess Callback for successful device setting update
     * @param onError Callback for error handling
     */
    fun updateDeviceSetting(
        spaceId: String,
        deviceId: String,
        deviceSetting: UpdateDeviceSettingRequest,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Update device light mode by id
     * @param spaceId The space ID that device belongs to
     * @param deviceId The device ID
     * @param isOn Sets the light mode for the device.
     *           `true` to enable the light, `false` to disable it.
     * @param onSuccess Callback for successful device setting update
     * @param onError Callback for error handling
     */
    fun updateDeviceLightMode(
        spaceId: String,
        deviceId: String,
        isOn: Boolean,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get device setting by id
     * @param spaceId The space ID that device belongs to
     * @param deviceId The device ID
     * @param onSuccess Callback for successful device setting retrieval
     * @param onError Callback for error handling
     */
    fun getDeviceSetting(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get all devices settings with ids
     * @param spaceId The space ID that device belongs to
     * @param deviceIds The device ids
     * @param onSuccess Callback for successful device settings retrieval
     * @param onError Callback for error handling
     */
    fun getDeviceSettings(
        spaceId: String,
        deviceIds: List<String>,
        onSuccess: (List<DeviceSetting>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param request [MoveRequest]
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun ptzMove(
        spaceId: String,
        deviceId: String,
        request: MoveRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun stopPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun resetPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun wakeUpDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * This function will check if a device is awake on the cloud.
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun isDeviceAwake(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun getLatestFirmwareVersion(
        spaceId: String,
        deviceId: String,
        onSuccess: (LatestFirmwareVersionResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param request UpdateFirmwareRequest
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun updateFirmware(
        spaceId: String,
        deviceId: String,
        request: UpdateFirmwareRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun getFirmwareUpdateStatus(
        spaceId: String,
        deviceId: String,
        onSuccess: (FirmwareUpdateStatusResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get latest firmware for all devices
     * @param spaceId The space ID that device belongs to
     * @param onSuccess Callback for successful latest firmware retrieval
     * @param onError Callback for error handling
     */
    fun getLatestFirmwareForAllDevices(
        spaceId: String,
        onSuccess: (List<LatestFirmware>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun formatSDCard(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

        /**
     * @param spaceId Space id
     * @param deviceId Device id
     * @param onSuccess Callback for success
     * @param onError Callback for error
     */
    fun deleteDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Creates a pairing session with the server for device pairing.
     *
     * @param spaceId The ID of the space where the device will be paired
     * @param request The PairingSessionRequest containing pairing details
     * @param onSuccess Callback for successful pairing session creation
     * @param onError Callback for error handling
     */
    fun createPairingSession(
        spaceId: String,
        request: PairingSessionRequest,
        onSuccess: (PairingSession) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Gets the status of a pairing session.
     *
     * @param spaceId The ID of the space of the pairing session
     * @param sessionKey The pairing session key
     * @param onSuccess Callback for successful status retrieval
     * @param onError Callback for error handling
     */
    fun getPairingSessionStatus(
        spaceId: String,
        sessionKey: String,
        onSuccess: (PairingStatusResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get all device's clusters
     * @param spaceId The space ID
     * @param deviceId The device ID
     * @param onSuccess Callback for successful device clusters
     * @param onError Callback for api error
     */
    fun getDeviceCluster(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceCluster) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Update device's cluster
     * @param spaceId The space ID
     * @param deviceId The device ID
     * @param clusterId The device cluster ID
     * @param request request body
     * @param onSuccess Callback for successful update
     * @param onError Callback for api error
     */
    fun updateCluster(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        request: UpdateClusterRequest,
        onSuccess: (Cluster) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Update device's cluster attribute
     * @param spaceId The space ID
     * @param deviceId The device ID
     * @param clusterId The device cluster ID
     * @param attributeId The cluster attribute ID
     * @param request update cluster attribute request body
     * @param onSuccess Callback for successful update
     * @param onError Callback for api error
     */
    fun updateClusterAttribute(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        attributeId: String,
        request: UpdateClusterAttributeRequest,
        onSuccess: (Cluster) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Get ai cloud settings for a device
     * @param spaceId The space ID
     * @param deviceId The device ID
     * @param onSuccess Callback for successful response
     * @param onError Callback for api error
     */
    fun getCloudSettings(
        spaceId: String,
        deviceId: String,
        onSuccess: (CloudSetting) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Updates the AI settings for a specific device within a space.
     *
     * The `onSuccess` callback receives no data.
     *
     * @param spaceId The ID of the space to which the device belongs.
     * @param deviceId The ID of the device to be updated.
     * @param request The [AiSettingsRequest] object containing the AI settings to apply.
     * @param onSuccess A callback to be executed upon a successful update.
     * @param onError A callback to be executed upon an API error, providing details about the failure.
     */
    fun updateAiSettings(
        spaceId: String,
        deviceId: String,
        request: AiSettingsRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Updates the notification settings for a specific device within a space.
     *
     * The `onSuccess` callback receives no data.
     *
     * @param spaceId The ID of the space to which the device belongs.
     * @param deviceId The ID of the device to be updated.
     * @param request The [Notification] object containing the new settings.
     * @param onSuccess A callback to be executed upon successful update.
     * @param onError A callback to be executed upon an API error.
     */
    fun updateNotificationSettings(
        spaceId: String,
        deviceId: String,
        request: Notification,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Retrieves the activity zone information for a specific space.
     *
     * @param spaceId The ID of the space for which to retrieve activity zones.
     * @param onSuccess A callback to be executed upon successful retrieval of the data.
     * @param onError A callback to be executed upon an API error.
     */
    fun getActivityZones(
        spaceId: String,
        onSuccess: (ActivityZonesResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Enables or disables motion detection for a specific device.
     *
     * @param spaceId The ID of the space to which the device belongs.
     * @param deviceId The ID of the device on which to update motion detection.
     * @param isEnabled Whether motion detection should be enabled.
     * @param onSuccess A callback to be executed upon successful update.
     * @param onError A callback to be executed upon an API error.
     */
    fun updateMotionDetection(
        spaceId: String,
        deviceId: String,
        isEnabled: Boolean,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )
}
