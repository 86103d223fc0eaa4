/*
 * A single integer x/y point used to outline an activity zone.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class Coordinates(
    @SerializedName("x")
    val x: Int,
    @SerializedName("y")
    val y: Int
)
