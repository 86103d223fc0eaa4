/*
 * Body with optional address and timezone; deviceId, sent as device_id, has no default and is
 * required.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.SecurityAddress
import com.google.gson.annotations.SerializedName

data class NvrSecurityProfileRequest @JvmOverloads constructor(
    var address: SecurityAddress? = null,
    var timezone: String? = null,
    @SerializedName("device_id")
    val deviceId: String
)
