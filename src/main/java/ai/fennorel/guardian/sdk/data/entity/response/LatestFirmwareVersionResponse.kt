/*
 * Wraps the firmware version string read from the fw_version key.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class LatestFirmwareVersionResponse(
    @SerializedName(value = "fw_version")
    val version: String
)
