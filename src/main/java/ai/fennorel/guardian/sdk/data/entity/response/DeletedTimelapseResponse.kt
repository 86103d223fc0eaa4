/*
 * Holds the timelapse identifiers reported as deleted, read from the deleted_timelapses key.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class DeletedTimelapseResponse(
    @SerializedName("deleted_timelapses")
    val deletedTimelapses: List<String>
)
