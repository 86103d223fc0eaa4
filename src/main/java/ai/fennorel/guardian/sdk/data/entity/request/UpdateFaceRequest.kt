/*
 * Gson request body that identifies a face by id, with optional name, status and thumbnail_name.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateFaceRequest @JvmOverloads constructor(
    var id: String,
    var name: String? = null,
    var status: String? = null,
    @SerializedName("thumbnail_name")
    var thumbnail: String? = null
)
