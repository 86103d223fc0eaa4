/*
 * Device kinds with string values; Indoor and Outdoor constants keep mixed-case names.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class DeviceType(val value: String) {
    Indoor("Indoor"),
    Outdoor("Outdoor"),
    DOORBELL("Doorbell"),
    NVR("NVR"),
    BIRD("Bird")
}
