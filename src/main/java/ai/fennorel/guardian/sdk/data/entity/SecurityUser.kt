/*
 * Gson-mapped user with id, name and an optional phone number defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SecurityUser @JvmOverloads constructor(
    val id: String,
    val name:String,
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
)
