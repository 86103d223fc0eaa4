/*
 * Gson request body carrying the timelapse ids to delete, under timelapse_ids.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class DeleteTimelapseRequest @JvmOverloads constructor(
    @SerializedName("timelapse_ids")
    var timelapseIds: List<String>? = null
)
