/*
 * Product kinds, each paired with a capitalized string value, such as BIRD to Bird.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class DeviceProductType(val value: String) {
    HOME_SECURITY("HomeSecurity"),
    BIRD("Bird")
}
