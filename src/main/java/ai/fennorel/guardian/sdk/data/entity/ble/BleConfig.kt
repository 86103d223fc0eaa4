package ai.fennorel.guardian.sdk.data.entity.ble

/**
 * Configuration for BLE operations.
 */
data class BleConfig(
    val scanTimeout: Long = 90_000L,
    val connectionTimeout: Long = 90_000L
)
