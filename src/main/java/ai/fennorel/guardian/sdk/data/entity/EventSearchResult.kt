/*
 * Wraps the list of event ids that Gson reads from the event_ids key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventSearchResult(
    @SerializedName("event_ids") val eventIds: List<String>
)
