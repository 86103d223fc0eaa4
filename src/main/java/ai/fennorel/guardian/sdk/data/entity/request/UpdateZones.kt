/*
 * Gson maps this zone-update body to JSON: a list of activity zones, a type string and a list of
 * integer blocks.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.ActivityZones
import com.google.gson.annotations.SerializedName

/**
 * All three fields default to null, so callers can set just the ones they need.
 */
data class UpdateZones @JvmOverloads constructor(
    @SerializedName("activity_zones") var activityZones: List<ActivityZones>? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("blocks") var blocks: List<Int>? = null
)
