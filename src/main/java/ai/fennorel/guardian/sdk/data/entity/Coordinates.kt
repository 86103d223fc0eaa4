/*
 * Integer x and y point mapped by Gson; both default to zero.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Coordinates(
    @SerializedName("x")
    val x: Int = 0,
    @SerializedName("y")
    val y: Int = 0
)
