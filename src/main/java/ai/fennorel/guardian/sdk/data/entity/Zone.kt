/*
 * Describes a zone by its coordinates, a type defaulting to Inclusion, and optional block numbers.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Zone @JvmOverloads constructor(
    @SerializedName("coordinates")
    val coordinates: List<Coordinates> = emptyList(),

    @SerializedName("type")
    val type: String = "Inclusion",

    @SerializedName("blocks")
    val blocks: List<Int>? = null,
)
