/*
 * Request body describing an activity zone as a list of coordinate points.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class ActivityZones(
    @SerializedName("coordinates")
    val coordinates: List<Coordinates> = emptyList()
)
