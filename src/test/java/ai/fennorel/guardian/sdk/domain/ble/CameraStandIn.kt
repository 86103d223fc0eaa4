/*
 * Stands in for the camera over BLE (a device), on Robolectric's Bluetooth shadows: it advertises
 * its name to the LE scanner, answers connectGatt, offers the services and characteristics
 * BleServiceImpl looks for (device type 1, 2 or 3), the System ID read, sends its Wi-Fi list as
 * notifications in BleBytes' framing once notifications are on and the scan command "1" arrives,
 * and records each write it gets. answers = false: it never answers a connection.
 */
package ai.fennorel.guardian.sdk.domain.ble

import ai.fennorel.guardian.sdk.data.entity.ble.WifiNetwork
import ai.fennorel.guardian.sdk.domain.BleConfigConstants as C
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class CameraStandIn(
    name: String?, address: String, private val type: Int = 2, private val deviceId: String = "CAM-0001",
    private val networks: List<WifiNetwork> = emptyList(), answers: Boolean = true,
) {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice(address)!!
    /** Its advertisement: one "complete local name" (type 9) field, or nothing when nameless. */
    private val record =
        ScanRecord.parseFromBytes(name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 9) + it } ?: byteArrayOf())

    /** Every write the camera got, in order: characteristic UUID and the text written. */
    val writes = mutableListOf<Pair<String, String>>()

    init {
        shadowOf(device).setName(name)
        if (answers) shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            services().forEach { shadow.addDiscoverableService(it) }
            Air(shadow.gattCallback).also { shadow.setGattCallback(it) }
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }

    /** One advertisement to every scan running now. */
    fun advertise(rssi: Int) = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, rssi, 0L))
    }

    /**
     * The latest link goes down (out of range, camera reboots). Link changes come from here only: as
     * on a phone, where close() follows disconnect() at once, the app's own disconnect is not echoed.
     */
    fun dropLink() = shadowOf(device).bluetoothGatts.last().let {
        shadowOf(it).gattCallback.onConnectionStateChange(it, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun services(): List<BluetoothGattService> = when (type) {
        3 -> listOf(service(C.SERVICE_BROVOTECH, C.CHAR_BROVOTECH_WRITE, C.CHAR_BROVOTECH_READ))
        2 -> listOf(service(C.SINGLE_SERVICE_PAIRING, C.CHAR_WIFI_SEARCH_SCAN_COMMAND, C.CHAR_WIFI_SEARCH_SCAN_RESULT, *CONFIG))
        else -> listOf(
            service(C.SERVICE_WIFI_SEARCH, C.CHAR_WIFI_SEARCH_SCAN_COMMAND, C.CHAR_WIFI_SEARCH_SCAN_RESULT),
            service(C.SERVICE_WIFI_CONFIG, *CONFIG),
        )
    } + service(C.SERVICE_DEVICE_ID, C.CHAR_DEVICE_ID)

    private fun service(uuid: String, vararg chars: String) =
        BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            chars.forEach { addCharacteristic(characteristic(it)) }
        }

    private fun characteristic(uuid: String) = when (uuid) {
        C.CHAR_DEVICE_ID -> BluetoothGattCharacteristic(UUID.fromString(uuid), PROPERTY_READ, 0).apply {
            value = deviceId.toByteArray()
        }
        C.CHAR_WIFI_SEARCH_SCAN_RESULT, C.CHAR_BROVOTECH_READ ->
            BluetoothGattCharacteristic(UUID.fromString(uuid), PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        else -> BluetoothGattCharacteristic(UUID.fromString(uuid), PROPERTY_WRITE, 0)
    }

    /** The list in BleBytes' framing: [ssid length][ssid][protocol][rssi] per network. */
    private fun WifiNetwork.bytes() =
        ssid.toByteArray().let { byteArrayOf(it.size.toByte()) + it + byteArrayOf(protocol.toByte(), rssi.toByte()) }

    private fun notifications(): List<ByteArray> =
        if (type != 3) networks.map { it.bytes() }
        else networks.fold(byteArrayOf()) { all, it -> all + it.bytes() }.toList().chunked(8).let { pieces ->
            pieces.mapIndexed { i, piece -> byteArrayOf(if (i == pieces.lastIndex) 1 else 0) + piece.toByteArray() }
        }

    /** Between the phone's GATT stack and the app's callback: the camera sees writes as they land. */
    private inner class Air(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, ch, value, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val text = ch.value.decodeToString()
            writes += ch.uuid.toString() to text
            app.onCharacteristicWrite(gatt, ch, status)
            val result = gatt.services.flatMap { it.characteristics }.firstOrNull { it.properties == PROPERTY_NOTIFY }
            val on = result?.getDescriptor(CCCD)?.value
            if (text == "1" && on.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifications().forEach { app.onCharacteristicChanged(gatt, result!!, it) }
            }
        }
    }

    private companion object {
        val CCCD: UUID = UUID.fromString(C.CCC_DESCRIPTOR_UUID)
        val CONFIG = arrayOf(
            C.CHAR_WIFI_CONFIG_SSID, C.CHAR_WIFI_CONFIG_PASSWORD, C.CHAR_WIFI_CONFIG_SESSION_KEY,
            C.CHAR_WIFI_CONFIG_ENV, C.CHAR_WIFI_CONFIG_REGION,
        )
    }
}
