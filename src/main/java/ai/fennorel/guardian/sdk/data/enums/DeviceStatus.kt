/*
 * Device states with string values, where UNINITIALIZED maps to the mixed-case UnInitialized.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class DeviceStatus(val value: String) {
    ONLINE("Online"),
    OFFLINE("Offline"),
    SLEEP("Sleep"),
    ERROR("Error"),
    UNINITIALIZED("UnInitialized"),
}
