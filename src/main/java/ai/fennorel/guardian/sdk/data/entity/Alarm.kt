/*
 * Alarm record read by Gson, with @SerializedName mapping snake_case JSON keys onto camelCase
 * properties.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Every property is non-null with no default, so Kotlin callers must pass all of them. Gson can
 * still leave a missing JSON key null despite the declared type. Start, end and expiry times are
 * Longs, while both timer fields are Strings.
 */
data class Alarm (
    val id: String,
    val tag: String,
    val tags: List<String>,
    @SerializedName("bucket_key") val bucketKey: String,
    @SerializedName("bucket_name") val bucketName: String,
    @SerializedName("context_body") val contextBody: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("end_time") val endTime: Long,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("expire_at") val expireAt: Long,
    @SerializedName("snapshot_url") val snapshotUrl: String,
    @SerializedName("space_id") val spaceId: String,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("video_url") val videoUrl: String,
    @SerializedName("timer_duration") val timerDuration: String,
    @SerializedName("timer_end_time") val timerEndTime: String,
)
