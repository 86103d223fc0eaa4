/*
 * Builds POSIX-style TZ rule strings: a zone name, an offset signed positive west of UTC, and
 * M-month.week.day/hour transition rules. Display names come from a JSON asset of TimeZoneDetail
 * records, while offsets and transitions come from java.time zone rules. getTzFormat looks up or
 * receives the names, and getStandardOffset renders the standard offset. For zones that use
 * daylight time, getTransitionInfo picks two neighbouring transitions, which formatRule turns
 * into rules. Everything is computed fresh on each call from the current instant.
 */
package ai.fennorel.guardian.sdk.domain

import ai.fennorel.guardian.sdk.data.TimeZoneDetail
import android.content.res.AssetManager
import com.google.gson.Gson
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.WeekFields
import java.time.zone.ZoneOffsetTransition
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TZ {

    const val WEEK_DAYS = 7
    const val SECONDS_IN_HOUR = 3600
    const val MINUTES_IN_HOUR = 60

    /**
     * Returns an empty string when the zone id has no entry in the asset list. A null timeZone
     * means the device's default zone.
     */
    fun getTzFormat(assetManager: AssetManager, timeZone: String? = null): String {
        val timeZoneDetails = loadTimeZoneDetails(assetManager)
        val currentTimeZone = if (timeZone != null) {
            TimeZone.getTimeZone(timeZone) ?: TimeZone.getDefault()
        } else {
            TimeZone.getDefault()
        }
        val zoneId = ZoneId.of(currentTimeZone.id)
        val currentDateTime = ZonedDateTime.now(zoneId)

        val tzDetail = timeZoneDetails.firstOrNull { it.id == currentTimeZone.id } ?: return ""

        val standardTimezone = tzDetail.standardName
        val daylightTimezone = tzDetail.daylightName

        val offset = getStandardOffset(currentDateTime, zoneId)

        // Zones without daylight saving get only the standard name followed by the offset, e.g.
        // the name plus "-5:30" for UTC+5:30.
        return if (currentTimeZone.useDaylightTime().not()) {
            "$standardTimezone$offset"
        } else {
            val (daylightStartRule, daylightEndRule) = getTransitionInfo(
                currentTimeZone.inDaylightTime(Date()),
                currentDateTime,
                zoneId
            )
            "$standardTimezone$offset$daylightTimezone,${daylightStartRule},${daylightEndRule}"
        }
    }

    fun getTzFormat(timeZoneDetail: TimeZoneDetail): String {
        val currentTimeZone = TimeZone.getTimeZone(timeZoneDetail.id) ?: TimeZone.getDefault()
        val zoneId = ZoneId.of(currentTimeZone.id)
        val currentDateTime = ZonedDateTime.now(zoneId)

        val standardTimezone = timeZoneDetail.standardName
        val daylightTimezone = timeZoneDetail.daylightName

        val offset = getStandardOffset(currentDateTime, zoneId)

        return if (currentTimeZone.useDaylightTime().not()) {
            "$standardTimezone$offset"
        } else {
            val (daylightStartRule, daylightEndRule) = getTransitionInfo(
                currentTimeZone.inDaylightTime(Date()),
                currentDateTime,
                zoneId
            )
            "$standardTimezone$offset$daylightTimezone,${daylightStartRule},${daylightEndRule}"
        }
    }


    /**
     * Reads and parses the whole asset on every call. use closes the reader even if parsing
     * throws.
     */
    fun loadTimeZoneDetails(assetManager: AssetManager): Array<TimeZoneDetail> {
        return assetManager.open("timezone_detail.json").bufferedReader().use {
            Gson().fromJson(it, Array<TimeZoneDetail>::class.java)
        }
    }

    private fun getStandardOffset(datetime: ZonedDateTime, zoneId: ZoneId): String {
        val standardOffsetSeconds =
            -zoneId.rules.getStandardOffset(datetime.toInstant()).totalSeconds
        val offsetHour = standardOffsetSeconds / SECONDS_IN_HOUR
        val offsetMinute = abs((standardOffsetSeconds % SECONDS_IN_HOUR) / MINUTES_IN_HOUR)

        return if (offsetMinute == 0) {
            if (offsetHour == 0) "+0" else String.format(Locale.US, "%+d", offsetHour)
        } else {
            String.format(Locale.US, "%+d:%02d", offsetHour, offsetMinute)
        }
    }

    private fun getTransitionInfo(
        isDaylightTime: Boolean,
        datetime: ZonedDateTime,
        zoneId: ZoneId
    ): Pair<String, String> {
        // During daylight time the pair is the transition that started it and the one that will
        // end it. Otherwise it is the next two transitions after now.
        return if (isDaylightTime) {
            val currentTransition = zoneId.rules.previousTransition(datetime.toInstant())
            val nextTransition = zoneId.rules.nextTransition(datetime.toInstant())

            val formattedDayLightStartDate = formatRule(currentTransition)
            val formattedDayLightEndDate = formatRule(nextTransition)

            formattedDayLightStartDate to formattedDayLightEndDate
        } else {
            val currentTransition = zoneId.rules.nextTransition(datetime.toInstant())
            val nextTransition = zoneId.rules.nextTransition(currentTransition.instant)

            val formattedDayLightStartDate = formatRule(currentTransition)
            val formattedDayLightEndDate = formatRule(nextTransition)

            formattedDayLightStartDate to formattedDayLightEndDate
        }
    }

    private fun formatRule(zoneOffsetTransition: ZoneOffsetTransition): String {
        val dateTimeBefore = zoneOffsetTransition.dateTimeBefore
        // Setting the week's first day to the transition's own weekday, with seven minimal days,
        // makes weekOfMonth count which occurrence of that weekday the date is. For example, the
        // second Sunday of a month gives 2.
        val weekFields = WeekFields.of(dateTimeBefore.dayOfWeek, WEEK_DAYS)
        // A date in the month's last seven days is that weekday's last one, which POSIX writes as 5.
        val weekOfMonth = if (dateTimeBefore.plusWeeks(1).month != dateTimeBefore.month) 5 else dateTimeBefore.get(weekFields.weekOfMonth())
        val minutes = if (dateTimeBefore.minute == 0) "" else ":${dateTimeBefore.minute}"

        // dayOfWeek value modulo 7 maps Sunday (7) to 0 and leaves Monday as 1. The hour is the
        // local wall-clock hour just before the change.
        return "M${dateTimeBefore.month.value}.${weekOfMonth}.${dateTimeBefore.dayOfWeek.value % WEEK_DAYS}/${dateTimeBefore.hour}$minutes"
    }
}
