/*
 * Groups a list of armed-device entries under one Long time value.
 */
package ai.fennorel.guardian.sdk.data.entity

data class ArmedLog(
    val time: Long,
    val devices: List<ArmedDevices>
)
