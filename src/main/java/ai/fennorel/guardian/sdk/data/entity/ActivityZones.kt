/*
 * Holds activity zone coordinates; @JvmOverloads gives Java callers a no-argument constructor that
 * uses an empty list.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmOverloads

data class ActivityZones @JvmOverloads constructor(
    @SerializedName("coordinates")
    val coordinates: List<Coordinates> = emptyList()
)
