/*
 * Runs an Android BLE pairing flow. It scans for advertising devices, connects over GATT,
 * discovers services, negotiates the MTU and reads a device id. It then has the device scan for
 * Wi-Fi networks and writes Wi-Fi credentials to it. Platform GATT callbacks feed private
 * handlers, which drive a one-at-a-time command queue: operations holds pending commands,
 * _currentOperation publishes the head to a coroutine collector that executes it, and the matching
 * completion callback calls processNextCommand to drop it and publish the next. The GATT handle,
 * detected device type, timers, flags and flows are mutable state shared by binder, timer,
 * main-looper and IO threads. Callers register a BleCallback and then call startScan,
 * connectToDevice, startServiceDiscovery after onConnected, sendWifiScanCommand and sendWifiConfig
 * in that order; release resets nearly everything.
 */
package ai.fennorel.guardian.sdk.domain.ble

import ai.fennorel.guardian.sdk.data.entity.ble.BleCommand
import ai.fennorel.guardian.sdk.data.entity.ble.BleConfig
import ai.fennorel.guardian.sdk.data.entity.ble.WifiNetwork
import ai.fennorel.guardian.sdk.data.enums.BleCommandType
import ai.fennorel.guardian.sdk.data.enums.Environment
import ai.fennorel.guardian.sdk.data.enums.ServerRegions
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.BROVOTECH_RECEIVE_CHUNK_SIZE
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.BROVOTECH_SEND_CHUNK_SIZE
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CCC_DESCRIPTOR_UUID
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_BROVOTECH_READ
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_BROVOTECH_WRITE
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_DEVICE_ID
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_CONFIG_ENV
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_CONFIG_PASSWORD
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_CONFIG_REGION
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_CONFIG_SESSION_KEY
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_CONFIG_SSID
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_SEARCH_SCAN_COMMAND
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.CHAR_WIFI_SEARCH_SCAN_RESULT
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.SERVICE_BROVOTECH
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.SERVICE_DEVICE_ID
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.SERVICE_WIFI_CONFIG
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.SERVICE_WIFI_SEARCH
import ai.fennorel.guardian.sdk.domain.BleConfigConstants.SINGLE_SERVICE_PAIRING
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.extension.chunked
import ai.fennorel.guardian.sdk.domain.extension.convertToString
import ai.fennorel.guardian.sdk.domain.extension.toWifiChunk
import ai.fennorel.guardian.sdk.domain.extension.toWifiNetwork
import ai.fennorel.guardian.sdk.domain.interfaces.BleService

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Implements BleService on top of the platform Bluetooth stack. The context supplies the
 * BluetoothManager and is passed to connectGatt. Construction starts the command collector through
 * init, so each instance owns one long-running coroutine on the IO dispatcher.
 */
@OptIn(ExperimentalStdlibApi::class)
@SuppressLint("MissingPermission")
internal class BleServiceImpl(@SuppressLint("StaticFieldLeak") private val context: Context) : BleService {

    /**
     * Listeners for every outcome. A concurrent queue lets forEach run on binder or timer threads
     * while registerCallback or unregisterCallback change it. release clears it, so listeners must
     * register again for the next session.
     */
    private val bleCallbacks: ConcurrentLinkedQueue<BleCallback> = ConcurrentLinkedQueue()

    /**
     * The adapter below comes from this manager once, at construction.
     */
    private val manager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Handle of the current connection. It is set on connect and refreshed from the gatt argument
     * of most callbacks, and release nulls it; the safe calls below make GATT operations silent
     * no-ops while it is null.
     */
    var bluetoothDeviceGatt: BluetoothGatt? = null

    /**
     * Pending commands in FIFO order. While a command runs, it is also the value of
     * _currentOperation, and only processNextCommand removes it from this list.
     */
    private val operations = mutableListOf<BleCommand>()
    /**
     * Command in flight, or null when idle. Because it is a StateFlow, publishing a value equal to
     * the current one does not reach the collector again.
     */
    private val _currentOperation = MutableStateFlow<BleCommand?>(null)
    val currentOperation: StateFlow<BleCommand?> = _currentOperation.asStateFlow()
    val adapter: BluetoothAdapter = manager.adapter
    /**
     * Device family chosen by setDeviceType after discovery (1, 2 or 3) and reset to 2 by release;
     * the UUID helper functions at the bottom switch on it.
     */
    private var deviceType = 2
    /**
     * Watchdog started by scheduleTimeout for connect, discovery, MTU, Wi-Fi scan and config
     * steps; scanTimeOutTimer bounds BLE scanning on its own.
     */
    private var timer: Timer? = null
    private var scanTimeOutTimer: Timer? = null
    /**
     * Guards startScan against starting a second scan; stopScan, release and retryOrShowError
     * clear it.
     */
    private var isScanInProgress = false
    /**
     * Decides how retryOrShowError reacts: before discovery it rescans, and after discovery it
     * reports failure at once.
     */
    private var isServiceDiscovered = false
    private var count = 0
    /**
     * Set by the API 33 onCharacteristicChanged so the deprecated overload skips notifications
     * already handled; stopScan clears it.
     */
    private var isCharChangedHandled = false
    /**
     * Accumulates device type 3 Wi-Fi list pieces until toWifiChunk reports the end; it is emptied
     * after each complete list is parsed.
     */
    private var wifiDetailChunk = byteArrayOf()

    /**
     * Supplies connectionTimeout and scanTimeout. The default instance applies until startScan
     * stores the caller's config.
     */
    private var bleConfig: BleConfig = BleConfig()

    private val _wifiNetworks = MutableStateFlow<List<WifiNetwork>>(emptyList())
    override val wifiNetworks: StateFlow<List<WifiNetwork>> = _wifiNetworks.asStateFlow()

    override var connectedDID: String? = null

    private val _scanResult = MutableStateFlow<List<ScanResult>>(emptyList())
    override val scanResults: StateFlow<List<ScanResult>> = _scanResult.asStateFlow()

    /**
     * Dispatchers.IO scope, created lazily on first use, which is the init block's collector
     * launch.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Set when a device id read succeeds; the API 33 read callback ignores further reads once it
     * is true, and release clears it.
     */
    var isDeviceReady: Boolean = false

    init {
        startOperationProcess()
    }

    /**
     * Maps RSSI in dBm to a level where a lower number means stronger. Example: -70 fails the -50
     * and -65 tests and passes -80, so it gives 3; anything below -80 gives 4.
     */
    private fun getBleStrengthFromRssi(rssi: Int): Int {
        return when {
            rssi >= -50 -> 1 // Strong
            rssi >= -65 -> 2 // Medium
            rssi >= -80 -> 3 // Weak
            else -> 4 // Very Weak
        }
    }

    /**
     * Keeps one result per advertised name, inside an atomic update whose lambda may run again if
     * another thread changes the list first. Example: "X" is stored at -60 (level 2). A new "X" at
     * -55 is also level 2, so the old result stays; a new "X" at -45 is level 1, so it replaces
     * the stored one.
     */
    private fun handleScanResult(result: ScanResult) {
        _scanResult.update { currentList ->
            val deviceName: String? = result.scanRecord?.deviceName
            // Results with a null name match each other here, so one nameless entry absorbs later
            // ones until the filter below removes them all.
            val existingDevice = currentList.find { it.scanRecord?.deviceName == deviceName }
            val updatedList =
                if (existingDevice == null) {
                    currentList + result
                } else {
                    val existingSignalStrength = getBleStrengthFromRssi(existingDevice.rssi)
                    val incomingSignalStrength = getBleStrengthFromRssi(result.rssi)

                    // Replace the stored result when its signal strength level has changed
                    if (existingSignalStrength != incomingSignalStrength) {
                        currentList.map {
                            if (it.scanRecord?.deviceName == deviceName) result else it
                        }
                    } else {
                        currentList
                    }
                }
            // Drops nameless results and sorts the strongest level first. Within a level, the last
            // four characters of the name decide the order, e.g. "Cam-0A1F" before "Cam-0B00".
            updatedList
                .filter { it.scanRecord?.deviceName != null }
                .distinctBy { it.scanRecord?.deviceName }
                .sortedWith(
                    compareBy<ScanResult> {
                        getBleStrengthFromRssi(it.rssi)
                    }.thenBy { it.scanRecord?.deviceName?.takeLast(4) ?: "" }
                )
        }
    }

    /**
     * Fails at once when the device has no name. Otherwise it starts the watchdog and opens a
     * direct connection (autoConnect false). The result arrives in onConnectionStateChange, which
     * cancels the watchdog.
     */
    override fun connectToDevice(device: BluetoothDevice) {
        Logger.d("Connecting to device ${device.name}").withTag("PairingBLE")
        if (device.name == null) {
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }
            return
        }
        scheduleTimeout()
        device.connectGatt(context, false, bluetoothGattCallback)
    }

    /**
     * Platform callbacks arrive on a binder thread. Each one hands off to a handler in this class,
     * and several of them also refresh bluetoothDeviceGatt from their gatt argument.
     */
    private val bluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            handleConnectionStateChange(newState, gatt)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            handleServiceDiscovered(gatt, status)
        }

        // API 33 and later deliver the value directly. The flag is set first so that the
        // deprecated overload below ignores the same notification if the platform also invokes it.
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
        ) {
            this@BleServiceImpl.isCharChangedHandled = true
            super.onCharacteristicChanged(gatt, characteristic, value)
            handleCharacteristicChanged(gatt, characteristic, value)
        }

        // Older platforms deliver only this overload, and it reads the value from the
        // characteristic object itself; it does nothing if the newer overload has run since
        // stopScan last cleared the flag.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            if (this@BleServiceImpl.isCharChangedHandled) return
            val value: ByteArray? = characteristic?.value
            if (value != null && gatt != null && characteristic != null) {
                handleCharacteristicChanged(gatt, characteristic, value)
            }
        }

        // Completion of the MTU request queued by updateMtu; handleMtuChanged advances the queue.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            handleMtuChanged(gatt, status, mtu)
        }

        // Completion of a type 1 write. handleCharacteristicWrite decides whether the config is
        // finished or whether the next queued command should run.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Logger.d(
                "Write operation on ${characteristic.uuid} = $status"
            ).withTag("PairingBLE")
            handleCharacteristicWrite(gatt, status)
        }

        // API 33 read completion. The isDeviceReady guard means only the first successful device
        // id read is reported per session. The read is issued from handleMtuChanged.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            if (status == BluetoothGatt.GATT_SUCCESS && !isDeviceReady) {
                Logger.d(
                    "Read operation on ${characteristic.uuid} = ${value.toHexString()}"
                ).withTag("PairingBLE")
                // UUID.toString yields lowercase hex, so this matches only if the constant is
                // written in lowercase.
                if (characteristic.uuid.toString() == CHAR_DEVICE_ID) {
                    connectedDID = value.convertToString()
                    // Each registered listener gets the id, with an empty string if conversion
                    // gave null, followed by onDeviceReady.
                    bleCallbacks.forEach { callback ->
                        isDeviceReady = true
                        callback.onDeviceIdReceived(connectedDID ?: "")
                        callback.onDeviceReady()
                    }
                }
            }
        }

        // Pre-API 33 read completion. It takes the value from the characteristic object and,
        // unlike the newer overload, has no isDeviceReady guard.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(
                    "Read operation on ${characteristic?.uuid} = ${characteristic?.value?.toHexString()}"
                ).withTag("PairingBLE")
                if (characteristic?.uuid.toString() == CHAR_DEVICE_ID) {
                    connectedDID = characteristic?.value?.convertToString()
                    bleCallbacks.forEach { callback ->
                        isDeviceReady = true
                        callback.onDeviceIdReceived(connectedDID ?: "")
                        callback.onDeviceReady()
                    }
                }
            }
        }

        // Completion of the notification-enable command (type 3) from writeDescriptor. The queue
        // advances whatever the status.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            gatt?.let { bluetoothDeviceGatt = it }
            Logger.d("Descriptor write on ${descriptor?.uuid} status $status").withTag(
                "PairingBLE"
            )
            // Only a type 3 command advances here, so a descriptor write that arrives while
            // another command type is current leaves the queue untouched.
            if (currentOperation.value?.operationType == 3) {
                processNextCommand()
            }
        }
    }

    /**
     * Every advertisement goes into handleScanResult; deduplication and sorting happen there.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }
    }

    /**
     * Long-running collector that executes each new queue head. The platform allows one
     * outstanding GATT operation at a time, so commands do not run back to back. The completion
     * callbacks (onCharacteristicWrite, onMtuChanged, onDescriptorWrite) call processNextCommand,
     * which publishes the next head and triggers this collector again.
     */
    private fun startOperationProcess() {
        scope.launch(Dispatchers.IO) {
            currentOperation.collect { command ->
                Logger.d("Command executing ${command?.operationType}").withTag("PairingBLE")
                if (command != null) {
                    // 1: characteristic write, 2: MTU request, 3: notification descriptor write
                    when (command.operationType) {
                        1 -> {
                            // A type 1 command must carry a characteristic; a null one throws
                            // here, inside the collector.
                            writeCharacteristic(command.characteristic!!, command.data)
                        }
                        // 512 is only the size requested; onMtuChanged reports the value actually
                        // negotiated, which can be smaller.
                        2 -> bluetoothDeviceGatt?.requestMtu(512)
                        3 -> {
                            // data[0] == 1 enables local notification delivery. The CCC descriptor
                            // write then asks the peripheral to start sending.
                            bluetoothDeviceGatt?.setCharacteristicNotification(command.characteristic, command.data[0] == 1.toByte())
                            writeDescriptor(command.characteristic)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Replaces any running watchdog with a fresh Timer, because a cancelled Timer cannot be
     * scheduled again. If nothing calls cancelTimer within bleConfig.connectionTimeout
     * milliseconds, every listener receives onDeviceConnectionFailed on the timer thread.
     */
    private fun scheduleTimeout() {
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                Logger.d("Timeout occurred").withTag("PairingBLE")
                bleCallbacks.forEach { callback ->
                    callback.onDeviceConnectionFailed()
                }
            }
        }, bleConfig.connectionTimeout)
    }

    /**
     * After bleConfig.scanTimeout milliseconds, stops the scan and sends onScanStopped. Each call
     * creates a new Timer, and the previous one is not cancelled here.
     */
    private fun startScanTimeout() {
        scanTimeOutTimer = Timer()
        scanTimeOutTimer?.schedule(object : TimerTask() {
            override fun run() {
                Logger.d("Timeout occurred for BLE Scanner").withTag("PairingBLE")
                stopScan()
                bleCallbacks.forEach { callback ->
                    callback.onScanStopped()
                }
            }
        }, bleConfig.scanTimeout)
    }

    /**
     * Stopping is skipped when the scanner is null, as it is when Bluetooth is off. The flags are
     * cleared either way, so a later startScan can proceed.
     */
    override fun stopScan() {
        Logger.d("BLE Scanner stopped").withTag("PairingBLE")
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        isScanInProgress = false
        isCharChangedHandled = false
        scanTimeOutTimer?.cancel()
    }

    private fun cancelTimer() {
        timer?.cancel()
    }

    /**
     * Acts only while the MTU command is current. On success it cancels the watchdog and tries to
     * read the device id. On a failure status no read is issued and the watchdog keeps running
     * until it fires; processNextCommand runs in both cases.
     */
    private fun handleMtuChanged(gatt: BluetoothGatt?, status: Int, mtu: Int) {
        gatt?.let { bluetoothDeviceGatt = it }
        if (currentOperation.value?.operationType == 2) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d("MTU changed to $mtu").withTag("PairingBLE")
                cancelTimer()
                // UUIDs are compared in their lowercase string form, as elsewhere in this class.
                val disService = bluetoothDeviceGatt?.services?.firstOrNull {
                    it.uuid.toString() == SERVICE_DEVICE_ID
                }
                if (disService != null) {
                    Logger.d("Device Info service found").withTag("PairingBLE")
                    val disCharacteristic = disService.characteristics.firstOrNull {
                        it.uuid.toString() == CHAR_DEVICE_ID
                    }
                    // The device id itself arrives in onCharacteristicRead
                    val readRequest = disCharacteristic?.let {
                        Logger.d("Reading device id ${it.uuid}")
                            .withTag("PairingBLE")
                        bluetoothDeviceGatt?.readCharacteristic(it)
                    }

                    // readCharacteristic returns a Boolean, so null here means the characteristic
                    // or the handle was missing; a read that fails to start gives false and does
                    // not reach this fallback.
                    if (readRequest == null) {
                        Logger.d("Device id characteristic not found").withTag("PairingBLE")
                        bleCallbacks.forEach { callback ->
                            callback.onDeviceReady()
                        }
                    }

                } else {
                    bleCallbacks.forEach { callback ->
                        callback.onDeviceReady()
                    }
                }
            }
            processNextCommand()
        }
    }

    /**
     * Resolves the search service for the detected type, e.g. type 2 uses SINGLE_SERVICE_PAIRING.
     * It queues the notification enable before the scan write, so notifications are on before the
     * device starts sending results. The watchdog stops when handleCharacteristicChanged receives
     * a list.
     */
    override fun sendWifiScanCommand() {
        val searchWifiService = bluetoothDeviceGatt?.services?.firstOrNull {
            it.uuid.toString() == getWifiSearchServiceUuid(deviceType)
        }

        if (searchWifiService == null) {
            Logger.d("Wifi service not found").withTag("PairingBLE")
            retryOrShowError()
        } else {
            scheduleTimeout()
            enableNotification(searchWifiService)
            sendScanCommand(searchWifiService)
        }
    }

    /**
     * Example: before discovery, the first three failures each trigger a rescan with count 1, 2
     * and 3; the fourth failure reports onDeviceConnectionFailed and resets count to 0.
     */
    private fun retryOrShowError() {
        if (!isServiceDiscovered) {
            // Before services are found, up to 3 rescans are attempted. count resets when giving
            // up and on release. After discovery, any failure is reported at once.
            if (count < 3) {
                count++
                Logger.d("Retrying service discovery $count").withTag("PairingBLE")
                // Clears the flag so the guard at the start of startScan does not return early for
                // this rescan.
                isScanInProgress = false
                startScan(bleConfig)
            } else {
                count = 0
                bleCallbacks.forEach { callback ->
                    callback.onDeviceConnectionFailed()
                }
            }
        } else {
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }
        }
    }

    /**
     * Repeat calls return early while a scan runs. A null filter list reports every advertiser;
     * nameless ones are filtered later in handleScanResult. A report delay of 0 delivers each
     * result immediately instead of in batches.
     */
    override fun startScan(bleConfig: BleConfig) {
        if (isScanInProgress) return
        this.bleConfig = bleConfig
        val settings: ScanSettings = ScanSettings.Builder().setReportDelay(0L)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        // The scanner is null while Bluetooth is off; this goes through the same retry path as a
        // failed discovery.
        if (adapter.bluetoothLeScanner == null) {
            Logger.d("Bluetooth scanner not found").withTag("PairingBLE")
            retryOrShowError()
            return
        }

        startScanTimeout()
        adapter.bluetoothLeScanner.startScan(null, settings, scanCallback)
        Logger.d("Scanning started").withTag("PairingBLE")
        isScanInProgress = true
    }

    /**
     * Any state change ends the connect watchdog. On disconnect the handle is closed and the retry
     * logic runs; on connect the handle is stored and listeners are expected to call
     * startServiceDiscovery next.
     */
    private fun handleConnectionStateChange(newState: Int, gatt: BluetoothGatt) {
        cancelTimer()
        when (newState) {
            BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING -> {
                Logger.d("Device disconnected").withTag("PairingBLE")
                gatt.close()
                retryOrShowError()
            }

            BluetoothProfile.STATE_CONNECTED -> {
                Logger.d("Device connected").withTag("PairingBLE")
                bluetoothDeviceGatt = gatt
                bleCallbacks.forEach { callback ->
                    callback.onConnected()
                }
            }
        }
    }

    /**
     * Starts the watchdog and posts discoverServices to the main looper. A discovery that never
     * completes is reported when the watchdog fires, and handleServiceDiscovered cancels it.
     */
    override fun startServiceDiscovery() {
        scheduleTimeout()
        Handler(Looper.getMainLooper()).post {
            val isInitiated = bluetoothDeviceGatt?.discoverServices()
            Logger.d("Service discovery initiated $isInitiated").withTag("PairingBLE")
        }
    }

    /**
     * Handles only non-empty notifications from the scan result characteristic of the current
     * type. Type 3 sends a list in pieces that are concatenated until the end marker; the other
     * types send a complete list in each notification. Merging appends the new networks and keeps
     * the first entry for each SSID, e.g. existing [A] plus new [A', B] gives [A, B].
     */
    private fun handleCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        bluetoothDeviceGatt = gatt
        if (characteristic.uuid.toString() == getWifiScanResultUuid(deviceType) && value.isNotEmpty()) {
            if (deviceType == 3) {
                Logger.d("Received wifi list chunk :: raw data: ${value.toHexString()}")
                    .withTag("PairingBLE")
                val (chunk, hasEndReached) = value.toWifiChunk(BROVOTECH_RECEIVE_CHUNK_SIZE)
                wifiDetailChunk += chunk
                if (hasEndReached) {
                    Logger.d("PairingBLE Received wifi list chunk completed :: raw data: ${wifiDetailChunk.toHexString()}")
                        .withTag("PairingBLE")
                    val wifiList = wifiDetailChunk.toWifiNetwork()
                    wifiDetailChunk = byteArrayOf()
                    // The watchdog is cancelled only after a complete list, so a scan that never
                    // delivers an end marker is reported as a failure by the watchdog.
                    _wifiNetworks.tryEmit(wifiNetworks.value.plus(wifiList).distinctBy { it.ssid })
                    cancelTimer()
                }
            } else {
                Logger.d("Received wifi list :: raw data: ${value.toHexString()}")
                    .withTag("PairingBLE")
                val wifiList = value.toWifiNetwork()
                _wifiNetworks.tryEmit(wifiNetworks.value.plus(wifiList).distinctBy { it.ssid })
                cancelTimer()
            }
        } else {
            Logger.d("PairingBLE Received unknown data for characteristic: ${characteristic.uuid} value : ${value.toHexString()}")
                .withTag("PairingBLE")
        }
    }

    /**
     * On success, it records the handle, marks discovery as done, so retryOrShowError no longer
     * rescans, picks the device type from the service list and queues the MTU request, which
     * starts the command pipeline.
     */
    private fun handleServiceDiscovered(gatt: BluetoothGatt, status: Int) {
        cancelTimer()
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.d("Services discovered").withTag("PairingBLE")
            bluetoothDeviceGatt = gatt
            isServiceDiscovered = true
            val services = gatt.services
            setDeviceType(services)
            updateMtu()
        } else {
            Logger.d("Service discovery failed").withTag("PairingBLE")
            retryOrShowError()
        }
    }

    /**
     * Order matters: a device that exposes both special services is treated as type 2. Type 1 is
     * the fallback with separate search and config services.
     */
    private fun setDeviceType(services: List<BluetoothGattService>) {
        deviceType = when {
            services.any { it.uuid.toString() == SINGLE_SERVICE_PAIRING } -> 2
            services.any { it.uuid.toString() == SERVICE_BROVOTECH } -> 3
            else -> 1
        }
    }

    /**
     * Restarts the watchdog and queues the MTU command. It starts the command only when the queue
     * is idle; otherwise the running command's completion handler reaches it.
     */
    private fun updateMtu() {
        Logger.d("Requesting MTU size to 512").withTag("PairingBLE")
        scheduleTimeout()
        operations.add(
            BleCommand(
                operationType = 2,
                commandType = BleCommandType.UPDATE_MTU,
                characteristic = null,
                data = byteArrayOf()
            )
        )
        if (currentOperation.value == null) {
            _currentOperation.tryEmit(operations.first())
        }
    }

    //Writes BluetoothGattDescriptor
    private fun writeDescriptor(enableNotifyChar: BluetoothGattCharacteristic?) {
        // Writes the CCC descriptor of the given characteristic. It prefers notification over
        // indication when both are supported and falls back to the notification value when neither
        // is. If the descriptor is missing, onDescriptorWrite never fires, so the queue stays on
        // this command.
        val descriptor = enableNotifyChar?.getDescriptor(
            UUID.fromString(CCC_DESCRIPTOR_UUID)
        )
        // Throws NullPointerException when the command carries no characteristic.
        val properties = enableNotifyChar?.properties!!
        val isNotify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val isIndication = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        val payload = when {
            isNotify -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            isIndication -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // API 33 and later take the payload as an argument; older platforms need it set on the
        // descriptor object before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (descriptor != null) {
                bluetoothDeviceGatt?.writeDescriptor(descriptor, payload)
            } else {
                bleCallbacks.forEach { callback ->
                    callback.onDeviceConnectionFailed()
                }
            }
        } else {
            if (descriptor != null) {
                descriptor.value = payload
                bluetoothDeviceGatt?.writeDescriptor(descriptor)
            } else {
                bleCallbacks.forEach { callback ->
                    callback.onDeviceConnectionFailed()
                }
            }
        }
    }

    /**
     * Queues a type 3 command with data [1] for the result characteristic. It fails the session
     * when that characteristic is missing; the scan command is still queued afterwards by
     * sendWifiScanCommand.
     */
    private fun enableNotification(searchWifiService: BluetoothGattService) {
        val wifiResultCharacteristic = searchWifiService.characteristics.firstOrNull {
            it.uuid.toString() == getWifiScanResultUuid(deviceType)
        }
        if (wifiResultCharacteristic != null) {
            // Adding command to the queue to enable notification permission
            operations.add(
                BleCommand(
                    operationType = 3,
                    commandType = BleCommandType.ENABLE_NOTIFY,
                    characteristic = wifiResultCharacteristic,
                    data = byteArrayOf(1)
                )
            )
            if (currentOperation.value == null) {
                _currentOperation.tryEmit(operations.first())
            }
            Logger.d("Enabling notify permission for wifi scan result")
                .withTag("PairingBLE")
        } else {
            Logger.d("Failed to enable notify permission for wifi scan result")
                .withTag("PairingBLE")
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }
        }
    }

    /**
     * Queues a single-byte write of the ASCII digit 1 to the scan command characteristic for the
     * current type; a missing characteristic is reported as a connection failure.
     */
    private fun sendScanCommand(searchWifiService: BluetoothGattService) {
        val scanCommandCharacteristic = searchWifiService.characteristics.firstOrNull {
            it.uuid.toString() == getWifiScanCommandUuid(deviceType)
        }
        if (scanCommandCharacteristic == null) {
            Logger.d("Wifi scan characteristic not found").withTag("PairingBLE")
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }

        } else {
            // Used only for the log line; the write below sends "1".toByteArray(), which is the
            // same single byte in UTF-8.
            val wifiScanCommand = byteArrayOf('1'.code.toByte())
            Logger.d("Adding wifi scan command to queue ${wifiScanCommand.toHexString()}")
                .withTag("PairingBLE")
            performWrite(BleCommandType.WRITE_SCAN_COMMAND, scanCommandCharacteristic, "1".toByteArray())
        }
    }

    // Adding to the queue and publishing its head is one step with processNextCommand's, which
    // runs on the binder thread.
    private fun performWrite(type: BleCommandType, characteristic: BluetoothGattCharacteristic, value: ByteArray) = synchronized(operations) {
        operations.add(
            BleCommand(
                operationType = 1,
                commandType = type,
                characteristic = characteristic,
                data = value
            )
        )
        // Starts execution only when idle; otherwise the command waits until processNextCommand
        // reaches it.
        if (currentOperation.value == null) {
            _currentOperation.tryEmit(operations.first())
        }
    }

    /**
     * Uses the default write type, so a write response is expected, which produces
     * onCharacteristicWrite and advances the queue. The return value is only logged.
     */
    private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 this overload returns an Int status code rather than a Boolean.
            val isSuccess =
                bluetoothDeviceGatt?.writeCharacteristic(
                    characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            Logger.d(
                "PairingBLE Writing char. ${characteristic.uuid} with ${bytes.size} bytes is successful $isSuccess}"
            )
        } else {
            // Before API 33 the bytes are stored on the characteristic object itself, which the
            // platform then sends.
            characteristic.value = bytes
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            val isSuccess = bluetoothDeviceGatt?.writeCharacteristic(characteristic)
            Logger.d(
                "PairingBLE Writing char. ${characteristic.uuid} with ${bytes.size} bytes is successful $isSuccess}"
            )
        }
    }

    /**
     * Spots the final config write and finishes the session. Otherwise it advances the queue after
     * a successful type 1 write. On a failure status nothing advances, and the watchdog started by
     * sendWifiConfig eventually reports failure.
     */
    private fun handleCharacteristicWrite(gatt: BluetoothGatt, status: Int) {
        bluetoothDeviceGatt = gatt
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (deviceType == 3) {
                // For type 3, the config is one JSON string sent in several writes to the same
                // characteristic. The last queued write, whose data ends with "}", is the last piece.
                if (operations.size == 1 && currentOperation.value?.commandType == BleCommandType.WRITE_WIFI_JSON && currentOperation.value?.characteristic?.uuid?.toString() == getWifiConfigSsidUuid(deviceType) && currentOperation.value?.data?.decodeToString()?.endsWith("}") == true) {
                    Logger.d("Wifi config sent successfully").withTag("PairingBLE")
                    cancelTimer()
                    bleCallbacks.forEach { callback ->
                        callback.onWifiConfigSent()
                    }
                    // release disconnects and clears the listeners, so a successful config ends
                    // the session for every listener.
                    release()
                    return
                }
            } else {
                // For types 1 and 2, the env write is queued last by sendWifiConfig, so its
                // success means all five values were written.
                if (currentOperation.value?.characteristic?.uuid?.toString() == getWifiConfigEnvUuid(deviceType) && currentOperation.value?.commandType == BleCommandType.WRITE_ENV) {
                    Logger.d("Wifi config sent successfully").withTag("PairingBLE")
                    cancelTimer()
                    bleCallbacks.forEach { callback ->
                        callback.onWifiConfigSent()
                    }
                    release()
                    return
                }
            }

            // Only write commands advance here, so an unexpected write completion cannot skip a
            // pending MTU or descriptor command.
            if (currentOperation.value?.operationType == 1) {
                processNextCommand()
            }
        }
    }

    /**
     * Removes the finished head, matched by equals, and publishes the next one or null. Example:
     * with [MTU, notify], the MTU command is removed and notify becomes current; after notify
     * finishes, the queue is empty and null marks it idle.
     */
    private fun processNextCommand() = synchronized(operations) {
        currentOperation.value?.let {
            operations.remove(it)
        }
        if (operations.isNotEmpty()) {
            _currentOperation.tryEmit(operations.first())
        } else {
            // With null published, the next enqueue sees an idle queue and starts itself.
            _currentOperation.tryEmit(null)
        }
    }

    // Escapes characters that would otherwise end a JSON string value early
    private fun String.escapeJson(): String = replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Fails at once if the config service for the current type or its characteristic list is
     * missing. Otherwise a coroutine restarts the watchdog and queues the writes. Type 3 gets one
     * JSON document split into chunks on a single characteristic; the other types get five
     * separate writes in the order ssid, password, region, session key, env.
     * handleCharacteristicWrite treats env as the final write.
     */
    override fun sendWifiConfig(
        ssid: String,
        password: String,
        sessionKey: String,
        region: ServerRegions,
        env: Environment
    ) {
        val wifiConfigService = bluetoothDeviceGatt?.services?.firstOrNull {
            it.uuid.toString() == getWifiConfigServiceUuid(deviceType)
        }
        if (wifiConfigService == null) {
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }

        } else if (wifiConfigService.characteristics == null) {
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }
        } else {
            scope.launch(Dispatchers.IO) {
                scheduleTimeout()
                if (deviceType == 3) {
                    // User strings are escaped before interpolation; region id and env value are
                    // inserted as they are.
                    val wifiConfig = """
            {
              "ssid": "${ssid.escapeJson()}",
              "password": "${password.escapeJson()}",
              "sessionKey": "${sessionKey.escapeJson()}",
              "region": "${region.id}",
              "env": "${env.value}"
            }
          """.trimIndent()
                    connectAndWriteCharacteristic(
                        wifiConfigService,
                        wifiConfig,
                        getWifiConfigSsidUuid(deviceType),
                        BleCommandType.WRITE_WIFI_JSON,
                        chunkSize = BROVOTECH_SEND_CHUNK_SIZE
                    )
                    Logger.d("Sending WifiConfig to single service")
                        .withTag("PairingBLE")
                } else {
                    connectAndWriteCharacteristic(
                        wifiConfigService, ssid, getWifiConfigSsidUuid(deviceType), BleCommandType.WRITE_SSID
                    )
                    Logger.d("Added ssid to wifi config $ssid").withTag("PairingBLE")
                    connectAndWriteCharacteristic(
                        wifiConfigService, password, getWifiConfigPasswordUuid(deviceType), BleCommandType.WRITE_PASSWORD
                    )
                    Logger.d("Added password to wifi config")
                        .withTag("PairingBLE")
                    connectAndWriteCharacteristic(
                        wifiConfigService, region.id.toString(), getWifiConfigRegionUuid(deviceType), BleCommandType.WRITE_REGION
                    )
                    Logger.d("Added region to wifi config $region")
                        .withTag("PairingBLE")
                    connectAndWriteCharacteristic(
                        wifiConfigService, sessionKey, getWifiConfigSessionKeyUuid(deviceType), BleCommandType.WRITE_SESSION_KEY
                    )
                    Logger.d("Added session key to wifi config")
                        .withTag("PairingBLE")
                    connectAndWriteCharacteristic(
                        wifiConfigService, env.value.toString(), getWifiConfigEnvUuid(deviceType), BleCommandType.WRITE_ENV
                    )
                }
                Logger.d("Added variant to wifi config ${env.value}")
                    .withTag("PairingBLE")
            }
        }
    }

    /**
     * Finds the target characteristic by UUID string and queues the UTF-8 bytes, split into chunks
     * when chunkSize is positive, which can split a multibyte character across two writes. A
     * missing characteristic reports a connection failure, but writes queued earlier for the same
     * config stay in the queue.
     */
    private fun connectAndWriteCharacteristic(
        wifiConfigService: BluetoothGattService,
        value: String,
        uuid: String,
        type: BleCommandType,
        chunkSize: Int? = null
    ) {
        wifiConfigService.characteristics?.firstOrNull { it.uuid.toString() == uuid }
            ?.let { characteristic ->
                if (chunkSize != null && chunkSize > 0) {
                    value.toByteArray(charset = Charsets.UTF_8)
                        .chunked(chunkSize).forEach {
                            performWrite(type, characteristic, it)
                        }
                } else {
                    performWrite(type, characteristic, value.toByteArray(charset = Charsets.UTF_8))
                }
            } ?: run {
            Logger.d("Write failed: no characteristic found $uuid")
                .withTag("PairingBLE")
            bleCallbacks.forEach { callback ->
                callback.onDeviceConnectionFailed()
            }
        }
    }


    /**
     * Tears the session down in order: it stops scanning, disconnects and closes the GATT handle,
     * resets discovery, retry and type state, and empties the queue. Publishing null leaves the
     * collector idle. The listeners are cleared and the watchdog is cancelled.
     */
    override fun release() {
        scanTimeOutTimer?.cancel()
        isScanInProgress = false
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        bluetoothDeviceGatt?.disconnect()
        bluetoothDeviceGatt?.close()
        bluetoothDeviceGatt = null
        isServiceDiscovered = false
        count = 0
        operations.clear()
        deviceType = 2
        _currentOperation.tryEmit(null)
        _scanResult.tryEmit(listOf())
        _wifiNetworks.tryEmit(listOf())
        bleCallbacks.clear()
        cancelTimer()
        isDeviceReady = false
        Logger.d("Released BLE resources").withTag("PairingBLE")
    }


    /**
     * Types 2 and 3 put searching and configuration in one shared service; type 1 uses separate
     * search and config services.
     */
    private fun getWifiSearchServiceUuid(deviceType: Int): String {
        return when (deviceType) {

            2 -> SINGLE_SERVICE_PAIRING
            3 -> SERVICE_BROVOTECH
            else -> SERVICE_WIFI_SEARCH
        }
    }

    private fun getWifiConfigServiceUuid(deviceType: Int): String {
        return when (deviceType) {

            2 -> SINGLE_SERVICE_PAIRING
            3 -> SERVICE_BROVOTECH
            else -> SERVICE_WIFI_CONFIG
        }
    }

    /**
     * Type 3 uses one write characteristic for the scan command and every config value, and one
     * read characteristic for results; the other types have a dedicated characteristic for each.
     */
    private fun getWifiScanCommandUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_SEARCH_SCAN_COMMAND
    }

    private fun getWifiScanResultUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_READ else CHAR_WIFI_SEARCH_SCAN_RESULT
    }

    private fun getWifiConfigSsidUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_CONFIG_SSID
    }

    private fun getWifiConfigPasswordUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_CONFIG_PASSWORD
    }

    private fun getWifiConfigSessionKeyUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_CONFIG_SESSION_KEY
    }

    private fun getWifiConfigEnvUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_CONFIG_ENV
    }

    private fun getWifiConfigRegionUuid(deviceType: Int): String {
        return if (deviceType == 3) CHAR_BROVOTECH_WRITE else CHAR_WIFI_CONFIG_REGION
    }

    /**
     * Listeners added here receive every callback until unregisterCallback or release removes
     * them.
     */
    override fun registerCallback(callback: BleCallback) {
        bleCallbacks.add(callback)
    }

    override fun unregisterCallback(callback: BleCallback) {
        bleCallbacks.remove(callback)
    }
}
