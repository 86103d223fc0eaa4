/*
 * Describes a scheduling window by optional start and end Time values, both null when left out.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventSchedulingSetting @JvmOverloads constructor(
    @SerializedName("end_time") val endTime: Time? = null,
    @SerializedName("start_time") val startTime: Time? = null
)
