/*
 * Holds one logged event as Gson reads it: the source device and space, storage bucket, snapshot
 * URL, start time and tags.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Properties are non-null in Kotlin, but Gson can still leave one null if its JSON key is missing.
 */
data class EventLog(
    @SerializedName("alarm_id") val alarmId: String,
    @SerializedName("bucket_name") val bucketName: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    val id: String,
    @SerializedName("snapshot_url") val snapshotUrl: String,
    @SerializedName("space_id") val spaceId: String,
    @SerializedName("start_time") val startTime: Long,
    val tags: List<String>
)
