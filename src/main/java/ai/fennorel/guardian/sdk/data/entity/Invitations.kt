/*
 * Models one invitation record; Gson maps the snake_case keys to camelCase properties through
 * @SerializedName, and reads the rest by property name.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Invitations(
    @SerializedName("device_ids") val deviceIds: List<String>,
    val id: String,
    @SerializedName("space_details") val spaceDetails: Space,
    val status: String,
    val inviter: Inviter,
    val type: String
)
