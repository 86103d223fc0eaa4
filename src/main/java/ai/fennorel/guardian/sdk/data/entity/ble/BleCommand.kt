/*
 * Bundles an Int operation type, a command type, raw bytes and a nullable GATT characteristic.
 */
package ai.fennorel.guardian.sdk.data.entity.ble

import ai.fennorel.guardian.sdk.data.enums.BleCommandType
import android.bluetooth.BluetoothGattCharacteristic

data class BleCommand(
    val operationType: Int,
    val commandType: BleCommandType,
    val characteristic: BluetoothGattCharacteristic?,
    val data: ByteArray
)
