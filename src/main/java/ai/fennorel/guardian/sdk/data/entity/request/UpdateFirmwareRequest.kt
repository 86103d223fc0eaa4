/*
 * Gson request body sending a firmware version under key fw_version.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

class UpdateFirmwareRequest(
    @SerializedName("fw_version")
    var version: String
)
