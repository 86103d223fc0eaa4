/*
 * Byte helpers of BLE provisioning (BleServiceImpl).
 *
 * Wire framing of the Wi-Fi list (the camera stand-in of the tests speaks the same):
 * - A Wi-Fi list is a run of records, each [ssid length: 1 byte, unsigned][ssid: UTF-8 bytes]
 *   [protocol: 1 byte, unsigned][rssi: 1 byte, signed dBm]. Types 1 and 2 send whole records in
 *   each notification of the scan-result characteristic.
 * - Type 3 sends the list in pieces: each notification is [flag: 1 byte][up to chunkSize bytes of
 *   the list]. The flag is 1 on the last piece and 0 on the others.
 */
package ai.fennorel.guardian.sdk.domain.extension

import ai.fennorel.guardian.sdk.data.entity.ble.WifiNetwork
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Ordered slices of at most size bytes; the last one may be shorter.
 */
fun ByteArray.chunked(size: Int): List<ByteArray> =
    (indices step size).map { copyOfRange(it, minOf(it + size, this.size)) }

/**
 * The device id as text: UTF-8 without trailing NULs or blanks. Null when the bytes are not UTF-8
 * or nothing is left.
 */
fun ByteArray.convertToString(): String? =
    try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(this)).toString()
            .trim { it == '\u0000' || it.isWhitespace() }.ifEmpty { null }
    } catch (e: CharacterCodingException) {
        null
    }

/**
 * One type 3 notification: its list bytes (at most chunkSize) and whether it is the last piece.
 */
fun ByteArray.toWifiChunk(chunkSize: Int): Pair<ByteArray, Boolean> =
    Pair(copyOfRange(minOf(1, size), minOf(size, chunkSize + 1)), firstOrNull() == 1.toByte())

/**
 * The records of a Wi-Fi list, in order. An incomplete record at the end is left out.
 */
fun ByteArray.toWifiNetwork(): List<WifiNetwork> {
    val networks = mutableListOf<WifiNetwork>()
    var index = 0
    while (index < size) {
        val ssidLength = this[index].toInt() and 0xFF
        val end = index + 1 + ssidLength
        if (end + 2 > size) break
        networks += WifiNetwork(
            ssid = copyOfRange(index + 1, end).toString(Charsets.UTF_8),
            protocol = this[end].toInt() and 0xFF,
            rssi = this[end + 1].toInt()
        )
        index = end + 2
    }
    return networks
}
