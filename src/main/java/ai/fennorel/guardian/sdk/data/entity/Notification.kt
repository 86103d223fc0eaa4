/*
 * Gson model of notification switches; every field defaults to null so absent keys stay unset, and
 * mute, lacking an annotation, uses its field name as key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Notification(
    @SerializedName("doorbell_mute")
    val doorbellMute: Boolean? = null,
    val mute: Boolean? = null,
    @SerializedName("camera_offline_mute")
    val cameraOfflineNotification: Boolean? = null,
    @SerializedName("bird_notification")
    var birdNotification: BirdNotification? = null
)
