/*
 * Request body listing device IDs, sent in JSON as device_ids.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class BindDeviceRequest(
        @SerializedName("device_ids")
        var deviceIds: List<String>
)
