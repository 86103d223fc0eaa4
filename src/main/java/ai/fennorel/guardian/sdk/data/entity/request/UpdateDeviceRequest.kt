/*
 * Request body for device changes; name, location and pairing status are optional strings
 * defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateDeviceRequest @JvmOverloads constructor(
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("location")
        var location: String? = null,
        @SerializedName("pairing_status")
        var pairingStatus: String? = null
)
