/*
 * Holds one timelapse record that Gson builds from JSON, where SerializedName maps snake_case keys
 * onto camelCase properties.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields without calling this constructor, so a missing JSON key leaves null in a
 * non-null property.
 */
data class Timelapse(
    val id: String,
    val title: String,
    val subtitle: String,
    @SerializedName("space_id")
    val spaceId: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_name")
    val deviceName: String,
    val video: Video,
    @SerializedName("snapshot_url")
    val snapshotUrl: String,
    val date: Long,
    @SerializedName("bucket_name")
    val bucketName: String,
    // It counts number of tag by type
    @SerializedName("tag_count")
    val tagCount: Map<String, Int>,
    @SerializedName("expire_at")
    val expireAt: Long
)
