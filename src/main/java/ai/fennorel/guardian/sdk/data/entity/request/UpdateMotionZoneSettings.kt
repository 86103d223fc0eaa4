/*
 * Gson request body with an optional list of UpdateZones and an optional type string.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateMotionZoneSettings @JvmOverloads constructor(
    @SerializedName("zones")
    var zones: List<UpdateZones>? = null,

    @SerializedName("type")
    var type: String? = null,
)
