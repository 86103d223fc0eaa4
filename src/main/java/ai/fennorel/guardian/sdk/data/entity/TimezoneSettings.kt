/*
 * Pairs a timezone id with its format, read from key tz_format.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class TimezoneSettings(
    val id: String,
    @SerializedName("tz_format")
    val tzFormat: String,
)
