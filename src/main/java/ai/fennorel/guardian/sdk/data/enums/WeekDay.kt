package ai.fennorel.guardian.sdk.data.enums

/**
 * value is the day's number in a schedule's "days", counted from Sunday as 0.
 */
enum class WeekDay(val value: Int) {
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6)
}
