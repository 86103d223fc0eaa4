/*
 * Request body sending a required list of ids under device_ids.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class SecurityDeviceRequest(
    @SerializedName("device_ids")
    var deviceIds: List<String>
)
