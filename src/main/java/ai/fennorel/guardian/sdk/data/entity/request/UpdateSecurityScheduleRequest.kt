/*
 * Request body for a security schedule: callers pass WeekDay values, and the request stores each
 * one's numeric value in days beside the time slot, timezone and type.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.Time
import ai.fennorel.guardian.sdk.data.enums.WeekDay
import com.google.gson.annotations.SerializedName

/**
 * The private constructor, and with this annotation the private copy, make callers use the WeekDay
 * constructor; a null selectedDays gives null days.
 */
@ConsistentCopyVisibility
data class UpdateSecurityScheduleRequest private constructor(
    @SerializedName("days")
    val days: List<Int>? = null,
    @SerializedName("time_slot")
    val timeSlot: Time? = null,
    val timezone: String? = null,
    val type: String? = null,

) {
    // Days are sent as their numeric values
    constructor(timeSlot:Time? = null, timezone:String? = null, type: String? = null, selectedDays: List<WeekDay>? = null) : this(
        selectedDays?.map { it.value }, timeSlot, timezone, type
    )
}
