package ai.fennorel.guardian.sdk.data.entity.ble

/**
 * Data class for WiFi network information.
 */
data class WifiNetwork(
    val ssid: String,
    val protocol: Int,
    val rssi: Int
)
