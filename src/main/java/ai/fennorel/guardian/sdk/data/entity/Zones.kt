/*
 * One zone as Gson-mapped coordinates, a type defaulting to "Inclusion", and an optional integer
 * block list that stays null when absent.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Zones(
    @SerializedName("coordinates") val coordinates: List<Coordinates> = emptyList(),
    @SerializedName("type") val type: String = "Inclusion",
    @SerializedName("blocks") val blocks: List<Int>? = null
)
