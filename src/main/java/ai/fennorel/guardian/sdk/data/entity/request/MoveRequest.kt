/*
 * Pan and tilt body; JvmOverloads lets Java callers omit nonStop, defaulting false.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class MoveRequest @JvmOverloads constructor(
    var pan: Int,
    var tilt: Int,
    @SerializedName("non_stop")
    var nonStop: Boolean = false
)
