/*
 * Holds one event record read by Gson, with @SerializedName mapping snake_case JSON keys such as
 * snapshot_url onto Kotlin properties, so renaming a property leaves the JSON format unchanged.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Event @JvmOverloads constructor(
    val id: String,
    @SerializedName("space_id") val spaceId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String? = null,
    val tags: List<String>,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("end_time") val endTime: Long? = null,
    @SerializedName("snapshot_url") val snapShot: String? = null,
    @SerializedName("video_url") val video: String? = null,
    @SerializedName("event_type") val eventType: String? = null,
    @SerializedName("bucket_name") val bucketName: String? = null,
    @SerializedName("expire_at") val expireAt: Long? = null,
    @SerializedName("context_body") val contextBody: String? = null,
    @SerializedName("face_ids") val faceIds: List<String>? = null,
    @SerializedName("face_names") val faceNames: List<String>? = null,
    val birds: List<Bird>? = null,
    val accurate: Boolean? = null
)
