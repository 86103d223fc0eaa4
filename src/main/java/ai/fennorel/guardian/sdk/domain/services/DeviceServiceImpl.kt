/*
 * Turns the repository's flow-based device calls into callback results for SDK callers. Most
 * methods follow one pattern: launch a coroutine on the shared IO scope, take the first value from
 * the matching repository flow, pass its data to onSuccess and its error to onError. isDeviceAwake
 * and updateMotionDetection differ: they give the callbacks to the repository, which decides when
 * to call them. Every method returns at once, and nothing orders separate calls, so two requests
 * can complete in any order. The scope and the injected repository are the only state, and every
 * call shares them.
 */
package ai.fennorel.guardian.sdk.domain.services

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
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceLightSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.ActivityZonesResponse
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse
import ai.fennorel.guardian.sdk.data.remote.device.DeviceRepository
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.interfaces.DeviceService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Holds no per-call state; each method only forwards its arguments to one repository call and
 * reports back through the callbacks it was given.
 */
class DeviceServiceImpl : DeviceService {

    /**
     * Built on first use and shared by every launched call. SupervisorJob keeps one child's
     * failure from cancelling the others. Nothing in this class cancels the scope, so a launched
     * request runs to its end even if the caller has gone away, and its callbacks still fire.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /**
     * The only data source. Each method forwards its arguments to the repository method of
     * matching purpose and keeps their order.
     */
    private val deviceRepository : DeviceRepository by inject()

    /**
     * onSuccess receives the items list unwrapped from the repository's data, not the wrapper
     * object itself.
     */
    override fun getDevices(
        spaceId: String,
        onSuccess: (List<Device>) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        // The dispatcher passed here matches the scope's own, so the work runs on IO either way.
        // Exceptions thrown by the repository call or by a callback are not caught in this class;
        // they end that launched coroutine alone, as the scope's SupervisorJob keeps later calls running.
        scope.launch(Dispatchers.IO) {
            // firstOrNull takes the first emission and then stops collecting the flow. If the flow
            // completes without emitting, the result is null, neither callback is called, and the
            // caller hears nothing.
            val repositoryResult = deviceRepository.getDevices(spaceId).firstOrNull()
            // The data and error checks are independent, not an if/else. A result with both set
            // calls onSuccess and then onError; a result with neither calls no callback. The same
            // holds for every method below that uses this pattern.
            repositoryResult?.data?.let { onSuccess(it.items) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.getDevice(spaceId, deviceId).firstOrNull()
            // As in every method that launches here, the callback runs on an IO worker thread, not
            // on the thread that called getDevice, so work tied to a particular thread must switch
            // itself.
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateDeviceInfo(
        spaceId: String,
        deviceId: String,
        request: UpdateDeviceRequest,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // The request object is passed through unchanged, and onSuccess gets the Device
            // returned by the repository, not the request.
            val repositoryResult = deviceRepository.updateDevice(spaceId, deviceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun deleteDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.deleteDevice(spaceId, deviceId).firstOrNull()
            // Methods with a no-argument onSuccess, like this one, drop the returned data and only
            // test that it is non-null. A result with null data and null error counts as neither
            // success nor failure.
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateDeviceSetting(
        spaceId: String,
        deviceId: String,
        deviceSetting: UpdateDeviceSettingRequest,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult =
                deviceRepository.updateDeviceSetting(spaceId, deviceId, deviceSetting).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateDeviceLightMode(
        spaceId: String,
        deviceId: String,
        isOn: Boolean,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // The Boolean is wrapped here, so a call with isOn = true sends
            // UpdateDeviceLightSettingRequest(true), and the caller never builds the request.
            val repositoryResult =
                deviceRepository.updateDeviceLightMode(spaceId, deviceId, UpdateDeviceLightSettingRequest(isOn))
                    .firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getDeviceSetting(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.getDeviceSetting(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getDeviceSettings(
        spaceId: String,
        deviceIds: List<String>,
        onSuccess: (List<DeviceSetting>) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // deviceIds goes through as given. An empty list or repeated ids are not checked or
            // removed here, so their handling is left to the repository.
            val repositoryResult = deviceRepository.getDeviceSettings(spaceId, deviceIds).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getLatestFirmwareVersion(
        spaceId: String,
        deviceId: String,
        onSuccess: (LatestFirmwareVersionResponse) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Per-device query, whereas getLatestFirmwareForAllDevices below takes only the space.
            val repositoryResult = deviceRepository.getLatestFirmwareVersion(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateFirmware(
        spaceId: String,
        deviceId: String,
        request: UpdateFirmwareRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Success means only that the repository returned non-null data for this request; no
            // status is awaited or checked afterwards in this method.
            val repositoryResult = deviceRepository.updateFirmware(spaceId, deviceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getFirmwareUpdateStatus(
        spaceId: String,
        deviceId: String,
        onSuccess: (FirmwareUpdateStatusResponse) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Each call makes one request and reports once. This class never repeats it, so
            // following a change over time means calling again.
            val repositoryResult = deviceRepository.getFirmwareUpdateStatus(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getLatestFirmwareForAllDevices(
        spaceId: String,
        onSuccess: (List<LatestFirmware>) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.getLatestFirmwareForAllDevices(spaceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }
    override fun ptzMove(
        spaceId: String,
        deviceId: String,
        request: MoveRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // onSuccess takes no arguments, so any data the repository returns for the move is
            // dropped.
            val repositoryResult = deviceRepository.ptzMove(spaceId, deviceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun resetPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // The interface name resetPTZ maps to the repository's ptzReset, and stopPTZ below
            // maps to ptzStop; keep these pairs aligned when renaming either side.
            val repositoryResult = deviceRepository.ptzReset(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun stopPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.ptzStop(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }
    override fun getDeviceModel(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceModel) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.getDeviceModel(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }
    override fun formatSDCard(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // No check is made here before the call. onSuccess fires once the repository returns
            // non-null data, and the data itself is dropped.
            val repositoryResult = deviceRepository.formatSDCard(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun wakeUpDevice(spaceId: String, deviceId: String, onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // Success reports only that the repository returned data for the wake-up request; this
            // method does not wait or look at the device's state afterwards.
            val repositoryResult = deviceRepository.wakeUpDevice(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun isDeviceAwake(spaceId: String, deviceId: String, onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        // No coroutine is launched here, so the call runs on the caller's thread. The callbacks
        // and the shared scope are handed to the repository, and it decides when, how often and on
        // which thread onSuccess or onError fire.
        deviceRepository.isDeviceAwake(spaceId, deviceId, onSuccess, onError, scope)
    }

    override fun createPairingSession(
        spaceId: String,
        request: PairingSessionRequest,
        onSuccess: (PairingSession) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // onSuccess gets the PairingSession returned by the repository for this request, not
            // the request itself.
            val repositoryResult = deviceRepository.createPairingSession(spaceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getPairingSessionStatus(
        spaceId: String,
        sessionKey: String,
        onSuccess: (PairingStatusResponse) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Each call makes a single status query. A caller waiting on pairing must call again,
            // and because each call launches its own coroutine, overlapping calls can report out
            // of order.
            val repositoryResult = deviceRepository.getPairingSessionStatus(spaceId, sessionKey).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getDeviceCluster(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceCluster) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            val repositoryResult = deviceRepository.getDeviceCluster(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateCluster(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        request: UpdateClusterRequest,
        onSuccess: (Cluster) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // clusterId picks the cluster on the device, and onSuccess gets the Cluster as the
            // repository returns it after the update.
            val repositoryResult = deviceRepository.updateCluster(spaceId, deviceId, clusterId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateClusterAttribute(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        attributeId: String,
        request: UpdateClusterAttributeRequest,
        onSuccess: (Cluster) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // All four identifiers are Strings, so swapping two still compiles. The order spaceId,
            // deviceId, clusterId, attributeId must match the repository's parameters exactly.
            val repositoryResult = deviceRepository.updateClusterAttribute(
                spaceId,
                deviceId,
                clusterId,
                attributeId,
                request
            ).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getCloudSettings(
        spaceId: String,
        deviceId: String,
        onSuccess: (CloudSetting) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Like the other reads here, this makes one request with no caching, so repeated calls
            // each reach the repository.
            val repositoryResult = deviceRepository.getCloudSettings(spaceId, deviceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateAiSettings(
        spaceId: String,
        deviceId: String,
        request: AiSettingsRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // onSuccess takes no argument, so any settings the repository returns are dropped
            // here.
            val repositoryResult = deviceRepository.updateAiSettings(spaceId, deviceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateNotificationSettings(
        spaceId: String,
        deviceId: String,
        request: Notification,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // The Notification entity itself is passed as the request; nothing is copied or
            // checked here.
            val repositoryResult = deviceRepository.updateNotificationSettings(spaceId, deviceId, request).firstOrNull()
            repositoryResult?.data?.let { onSuccess() }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun getActivityZones(
        spaceId: String,
        onSuccess: (ActivityZonesResponse) -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Scoped to the space alone, with no device id, so onSuccess receives one response for
            // the whole space.
            val repositoryResult = deviceRepository.getActivityZones(spaceId).firstOrNull()
            repositoryResult?.data?.let { onSuccess(it) }
            repositoryResult?.error?.let { onError(it) }
        }
    }

    override fun updateMotionDetection(
        spaceId: String,
        deviceId: String,
        isEnabled: Boolean,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // Argument order differs from the other calls: isEnabled comes first, then spaceId and
            // deviceId. The callbacks go to the repository instead of being driven by a flow here,
            // so this launch only moves the call onto IO. The repository decides when the
            // callbacks fire, and an exception it throws ends just this coroutine.
            deviceRepository.updateMotionDetectionState(isEnabled, spaceId, deviceId, onSuccess, onError)
        }
    }
}
