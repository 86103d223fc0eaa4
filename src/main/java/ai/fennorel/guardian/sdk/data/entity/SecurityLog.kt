/*
 * Describes one logged event, with Gson mapping the created_at and space_id keys. The properties
 * field is typed Any, so its shape is left to the reader.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SecurityLog(
    @SerializedName(value = "id") val id: String,
    val type: String,
    @SerializedName(value = "created_at") val createdAt: Long,
    @SerializedName(value = "space_id") val spaceId: String,
    @SerializedName(value = "properties") val properties: Any
)
