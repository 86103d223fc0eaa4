package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

/**
 * @param eventIds - A list of event IDs.
 */
data class DeleteEventsRequest @JvmOverloads constructor(
    @SerializedName("event_id")
    var eventIds: List<String>? = null
)
