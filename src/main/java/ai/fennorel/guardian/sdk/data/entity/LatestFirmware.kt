/*
 * Pairs the did string with the CpuFirmware details read from the cpu_firmware key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class LatestFirmware(
    val did: String,
    @SerializedName("cpu_firmware") val cpuFirmware: CpuFirmware
)
