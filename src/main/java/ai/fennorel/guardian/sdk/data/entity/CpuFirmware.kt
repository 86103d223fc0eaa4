/*
 * Carries the firmware version strings Gson reads for the CPU: the installed version, the latest
 * version and the minimum supported version.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class CpuFirmware(
    @SerializedName("current_fw_version")
    val currentFwVersion: String,
    @SerializedName("latest_version")
    val latestFwVersion: String,
    @SerializedName("min_supported")
    val minimumSupportedVersion: String
)
