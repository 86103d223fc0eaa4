/*
 * Holds a Gson-mapped security schedule whose days are kept as WeekDay integer values under
 * "days", converted from WeekDay on construction and back to WeekDay when read.
 */
package ai.fennorel.guardian.sdk.data.entity

import ai.fennorel.guardian.sdk.data.enums.WeekDay
import com.google.gson.annotations.SerializedName

data class SecuritySchedule private constructor(
    val id: String,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("days")
    private val days: List<Int>,
    @SerializedName("space_id")
    val spaceId: String,
    @SerializedName("time_slot")
    val timeSlot: Time,
    val timezone: String,
    val type: String
) {

    /**
     * Maps each WeekDay to its value, keeping the given order and any duplicates.
     */
    constructor(
        id: String,
        selectedDays: List<WeekDay>,
        isActive: Boolean,
        spaceId: String,
        timeSlot: Time,
        timezone: String,
        type: String
    ) : this(
        id = id,
        isActive = isActive,
        days = selectedDays.map { it.value },
        spaceId = spaceId,
        timeSlot = timeSlot,
        timezone = timezone,
        type = type
    )

    /**
     * Drops integers matching no WeekDay value, keeps duplicates, and sorts by value, so the order
     * can differ from construction.
     */
    fun getSelectedDays(): List<WeekDay> =
        days.mapNotNull { dayInt ->
            WeekDay.entries.find { it.value == dayInt }
        }
            .sortedBy { it.value }
}
