/*
 * Describes a space record with its devices, role, email, status and types as Gson reads them from
 * JSON.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class InvitedSpace @JvmOverloads constructor(
    @SerializedName("device_ids") val deviceIds: List<InviteDevice>,
    val id: String,
    val name: String,
    val role: String,
    val type: String,
    val email: String,
    val status: String,
    val types: List<String>,
    @SerializedName("security_enabled")
    val securityEnabled: Boolean? = null,
)
