/*
 * Holds the list of event IDs reported as deleted, read from the deleted_event_ids key.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class DeletedEventResponse(
    @SerializedName("deleted_event_ids")
    val deletedEventIds: List<String>
)
