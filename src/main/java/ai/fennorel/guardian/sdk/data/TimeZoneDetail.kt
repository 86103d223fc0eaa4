/*
 * A time zone entry mapped by Gson from snake_case JSON keys; only daylightName is declared
 * nullable.
 */
package ai.fennorel.guardian.sdk.data

import com.google.gson.annotations.SerializedName

data class TimeZoneDetail(
    val id: String,
    @SerializedName("standard_name")
    val standardName: String,
    @SerializedName("daylight_name")
    val daylightName: String?,
)
