/*
 * Exposes device operations such as listing, settings, firmware, camera movement, wake-up and
 * pairing as callback-style calls over a DeviceRepository that Koin injects. Each method gets a
 * Flow of results from the repository and collects it in a new CoroutineScope on Dispatchers.IO.
 * Each emitted item is unpacked by its data and error fields into onSuccess or onError. Callbacks
 * therefore run on an IO worker thread, not the caller's thread. Callers must switch threads
 * themselves before touching UI state.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.DeviceModel
import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.LatestFirmware
import ai.fennorel.guardian.sdk.data.entity.PairingSession
import ai.fennorel.guardian.sdk.data.entity.PairingStatusResponse
import ai.fennorel.guardian.sdk.data.entity.request.MoveRequest
import ai.fennorel.guardian.sdk.data.entity.request.PairingSessionRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceLightSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse
import ai.fennorel.guardian.sdk.data.remote.device.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds no state of its own apart from the repository, so one instance can serve concurrent calls,
 * and each call runs independently.
 */
class DeviceServices : KoinComponent {

    /**
     * Resolved lazily from Koin on first access, so Koin must be started with a DeviceRepository
     * binding before any method here is called, or the first call throws.
     */
    private val deviceRepository: DeviceRepository by inject()

    fun getDevices(
        spaceId: String,
        onSuccess: (List<Device>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The two checks are independent. An emission carrying both data and error calls onSuccess
        // and then onError, and one carrying neither calls nothing. If the flow emits several
        // times, the callbacks fire once per emission.
        deviceRepository.getDevices(spaceId).onEach { devices ->
            devices.data?.let {
                onSuccess(it)
            }
            devices.error?.let {
                onError(it)
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Same unpacking as getDevices, but for a single device in the given space.
        deviceRepository.getDevice(spaceId, deviceId).onEach { device ->
            device.data?.let {
                onSuccess(it)
            }
            device.error?.let {
                onError(it)
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateDeviceInfo(
        spaceId: String,
        deviceId: String,
        request: UpdateDeviceRequest,
        onSuccess: (Device) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Passing the function references directly means onSuccess receives the updated Device
        // exactly as the repository emits it.
        deviceRepository.updateDevice(spaceId, deviceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun deleteDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        deviceRepository.deleteDevice(spaceId, deviceId).onEach {
            // The payload is discarded and only its presence matters. A non-null data of any value
            // triggers the no-argument onSuccess, while a null data stays silent.
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateDeviceSetting(
        spaceId: String,
        deviceId: String,
        deviceSetting: UpdateDeviceSettingRequest,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The request object is forwarded unchanged; this layer does no validation of the setting
        // fields.
        deviceRepository.updateDeviceSetting(spaceId, deviceId, deviceSetting)
            .onEach { setting ->
                setting.data?.let(onSuccess)
                setting.error?.let(onError)
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateDeviceLightMode(
        spaceId: String,
        deviceId: String,
        isOn: Boolean,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The Boolean is wrapped into an UpdateDeviceLightSettingRequest here, so callers never
        // build that request. For example, isOn = true yields
        // UpdateDeviceLightSettingRequest(true), and the resulting DeviceSetting goes to
        // onSuccess.
        deviceRepository.updateDeviceLightMode(spaceId, deviceId, UpdateDeviceLightSettingRequest(isOn))
            .onEach { item ->
                item.data?.let(onSuccess)
                item.error?.let(onError)
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getDeviceSetting(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceSetting) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Fetches one device's setting. getDeviceSettings is the list form for several device ids.
        deviceRepository.getDeviceSetting(spaceId, deviceId).onEach { setting ->
            setting.data?.let(onSuccess)
            setting.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getDeviceSettings(
        spaceId: String,
        deviceIds: List<String>,
        onSuccess: (List<DeviceSetting>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The id list goes to the repository as given, and onSuccess receives the whole list in
        // one call rather than one call per device.
        deviceRepository.getDeviceSettings(spaceId, deviceIds).onEach { settings ->
            settings.data?.let(onSuccess)
            settings.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getLatestFirmwareVersion(
        spaceId: String,
        deviceId: String,
        onSuccess: (LatestFirmwareVersionResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Only a check for the newest firmware. Installing it is a separate call to
        // updateFirmware.
        deviceRepository.getLatestFirmwareVersion(spaceId, deviceId)
            .onEach { firmware ->
                firmware.data?.let(onSuccess)
                firmware.error?.let(onError)
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateFirmware(
        spaceId: String,
        deviceId: String,
        request: UpdateFirmwareRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Success reports only that the repository returned data. Progress of the update has to be
        // read afterwards through getFirmwareUpdateStatus.
        deviceRepository.updateFirmware(spaceId, deviceId, request).onEach {
                it.data?.let { onSuccess() }
                it.error?.let(onError)
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getFirmwareUpdateStatus(
        spaceId: String,
        deviceId: String,
        onSuccess: (FirmwareUpdateStatusResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Each call collects the repository flow once. Repeated status checks need repeated calls.
        deviceRepository.getFirmwareUpdateStatus(spaceId, deviceId)
            .onEach { status ->
                status.data?.let(onSuccess)
                status.error?.let(onError)
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getLatestFirmwareForAllDevices(
        spaceId: String,
        onSuccess: (List<LatestFirmware>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Space-wide variant that needs no device id and returns one LatestFirmware entry per item
        // in the list the repository emits.
        deviceRepository.getLatestFirmwareForAllDevices(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun ptzMove(
        spaceId: String,
        deviceId: String,
        request: MoveRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The MoveRequest is passed through untouched. Like the other no-argument successes, it
        // calls onSuccess only when data is non-null.
        deviceRepository.ptzMove(spaceId, deviceId, request).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun resetPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Calls the repository's ptzReset. This method's name differs from the repository method
        // it forwards to.
        deviceRepository.ptzReset(spaceId, deviceId).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun stopPTZ(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Forwards to ptzStop, with the same success and error unpacking as ptzMove.
        deviceRepository.ptzStop(spaceId, deviceId).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getDeviceModel(
        spaceId: String,
        deviceId: String,
        onSuccess: (DeviceModel) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Delivers the DeviceModel that the repository resolves for the device.
        deviceRepository.getDeviceModel(spaceId, deviceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun formatSDCard(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // onSuccess means only that the repository emitted data for the format request.
        deviceRepository.formatSDCard(spaceId, deviceId).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun wakeUpDevice(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Targets a single device. wakeUpBatteryDevices works on a whole space.
        deviceRepository.wakeUpDevice(spaceId, deviceId).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun isDeviceAwake(
        spaceId: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Unlike the other methods, no Flow is collected here. The callbacks go straight to the
        // repository, so it alone decides the thread they run on and how many times they fire.
        deviceRepository.isDeviceAwake(spaceId, deviceId, onSuccess, onError)
    }

    fun wakeUpBatteryDevices(
        spaceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Works on the space as a whole, so one success or error reports for the batch and not for
        // each device.
        deviceRepository.wakeUpBatteryDevices(spaceId).onEach {
            it.data?.let { onSuccess() }
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun createPairingSession(
        spaceId: String,
        request: PairingSessionRequest,
        onSuccess: (PairingSession) -> Unit,
        onError: (ApiError) -> Unit
    ): Job {
        // Returns the Job from launchIn so the caller can cancel collection. Cancelling it stops
        // any later callbacks for this session request.
        return deviceRepository.createPairingSession(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getPairingSessionStatus(
        spaceId: String,
        sessionKey: String,
        onSuccess: (PairingStatusResponse) -> Unit,
        onError: (ApiError) -> Unit
    ): Job {
        // Also returns its Job, so a caller can cancel a status check that is no longer wanted.
        // The other methods give no such handle.
        return deviceRepository.getPairingSessionStatus(spaceId, sessionKey).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }
}
