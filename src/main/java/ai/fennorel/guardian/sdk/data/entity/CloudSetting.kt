/*
 * Holds the cloud and edge AI detection, notification and timelapse settings that Gson reads from
 * JSON; only timelapse is declared nullable.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class CloudSetting(
    @SerializedName("cloud_ai_detections")
    val cloudAiDetections: AiDetection,
    @SerializedName("edge_ai_detections")
    val edgeAiDetections: AiDetection,
    val notifications: Notification,
    @SerializedName("timelapse")
    val timelapseSettings: TimelapseSettings?
)
