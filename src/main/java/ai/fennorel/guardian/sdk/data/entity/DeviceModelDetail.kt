/*
 * Holds a device model's optional properties, which stay null when absent.
 */
package ai.fennorel.guardian.sdk.data.entity

data class DeviceModelDetail(
    val properties: DeviceModelProperties? = null
)
