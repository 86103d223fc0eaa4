/*
 * Carries two nullable mute flags, one for bird detection and one for identification, read from
 * snake_case JSON keys.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class BirdNotification(
    @SerializedName("bird_detection_mute")
    val birdDetectionMute: Boolean? = null,
    @SerializedName("bird_identification_mute")
    val birdIdentificationMute: Boolean? = null
)
