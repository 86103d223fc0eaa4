/*
 * Holds a video URL and the subtitle URL read from the JSON key srt_url.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Video(
    val url: String,
    @SerializedName("srt_url") val srtUrl: String,
)
