package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ble.BleConfig
import ai.fennorel.guardian.sdk.data.entity.ble.WifiNetwork
import ai.fennorel.guardian.sdk.data.enums.Environment
import ai.fennorel.guardian.sdk.data.enums.ServerRegions
import ai.fennorel.guardian.sdk.domain.ble.BleCallback

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import kotlinx.coroutines.flow.StateFlow

/**
 * Covers the BLE provisioning steps declared below: scanning, connecting, service discovery,
 * pulling WiFi networks and sending WiFi credentials. Results are exposed both as state and
 * through registered BleCallback instances.
 */
interface BleService {

    /**
     * A StateFlow always holds a value, so new collectors immediately receive the current network
     * list.
     */
    val wifiNetworks: StateFlow<List<WifiNetwork>>
    /**
     * These are raw Android ScanResult objects; the BluetoothDevice for connectToDevice is taken
     * from ScanResult.device.
     */
    val scanResults: StateFlow<List<ScanResult>>
    /**
     * Nullable, so callers must handle having no connectedDID.
     */
    val connectedDID: String?

    /**
     * Start BLE scanning for devices with optional configuration.
     * @param bleConfig Configuration for BLE scanning. Defaults to the default [BleConfig].
     */
    fun startScan(bleConfig: BleConfig = BleConfig())

    /** Stop ongoing scan */
    fun stopScan()

    /** Initiate BLE connection to a selected device */
    fun connectToDevice(device: BluetoothDevice)

    /** Start BLE service characteristic discovery */
    fun startServiceDiscovery()

    /** Send command to pull WiFi networks from device */
    fun sendWifiScanCommand()

    /** Send credentials to provision the device on WiFi */
    fun sendWifiConfig(ssid: String, password: String, sessionKey: String, region: ServerRegions, env: Environment)

    /**
     * Ends this service's BLE work.
     */
    fun release()

    /** Register callback */
    fun registerCallback(callback: BleCallback)

    /** Unregister callback */
    fun unregisterCallback(callback: BleCallback)
}
