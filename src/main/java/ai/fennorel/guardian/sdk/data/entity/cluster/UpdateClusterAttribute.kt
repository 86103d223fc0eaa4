/*
 * Attribute update payload; id serializes to the JSON key attribute_id.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

import com.google.gson.annotations.SerializedName

data class UpdateClusterAttribute(
    @SerializedName("attribute_id") val id: String,
    val value: Any,
)
