package ai.fennorel.guardian.sdk.domain.ble

/**
 * Receives the provisioning events of BleService. Calls arrive on binder, Timer and IO threads.
 * Scan results and Wi-Fi networks are not reported here: they arrive on BleService's StateFlows.
 * BleService.release clears every registered callback.
 */
interface BleCallback {

    /** The GATT connection is up; service discovery can start. */
    fun onConnected()

    /** A connection, discovery, timeout or GATT step failed. */
    fun onDeviceConnectionFailed()

    /** The scan stopped after BleConfig.scanTimeout. */
    fun onScanStopped()

    /** The device id read from the System ID characteristic, or "" when it could not be converted. */
    fun onDeviceIdReceived(deviceId: String)

    /** Services are discovered and the MTU is set; the Wi-Fi scan command can be sent. */
    fun onDeviceReady()

    /** The whole Wi-Fi config reached the device; the service has released the connection. */
    fun onWifiConfigSent()
}
