/*
 * Names kinds of BLE commands: link setup steps and writes of Wi-Fi, session, environment and
 * region data.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class BleCommandType {
    UPDATE_MTU,
    ENABLE_NOTIFY,
    WRITE_SCAN_COMMAND,
    WRITE_SSID,
    WRITE_PASSWORD,
    WRITE_SESSION_KEY,
    WRITE_ENV,
    WRITE_REGION,
    WRITE_WIFI_JSON
}
