package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Represents the complete settings configuration for a device.
 */
data class DeviceSetting @JvmOverloads constructor(
    val id: String,

    @SerializedName("privacy_mode") val isInPrivacyMode: Boolean = false,
    @SerializedName("sensitivity_level") val sensitivityLevel: String = "High",
    @SerializedName("rotation_angle") val rotationAngle: Int = 0,
    @SerializedName("status_light_enabled") val statusLightEnabled: Boolean = false,
    @SerializedName("fw_version") val fwVersion: String,
    @SerializedName("night_vision_settings") val nightVisionSetting: NightVisionSetting,
    @SerializedName("osd_settings") val osdSetting: OsdSetting,
    @SerializedName("event_scheduling_enabled") val eventSchedulingEnabled: Boolean = false,
    @SerializedName("event_scheduling_settings") val eventSchedulingSetting: EventSchedulingSetting,
    @SerializedName("audio_settings") val audioSettings: AudioSettings,
    @SerializedName("event_detection_settings") val eventDetectionSetting: EventDetectionSetting,
    @SerializedName("motion_zones_enabled") val motionZonesEnabled:  Boolean,
    @SerializedName("motion_zone") val motionZone: MotionZoneSetting,
    @SerializedName("notification_settings") val notificationSetting: NotificationSetting,
    @SerializedName("lt") val isLightOn : Boolean,
    @SerializedName("lt_mode") val lightMode: String,
    @SerializedName("sd_card_settings") val sdCardSetting: SDCardSetting,
    @SerializedName("human_tracking") val motionTracking: Boolean,
    @SerializedName("face_recognition") val faceRecognition: Boolean?=null,
    @SerializedName("timezone_settings") val timezoneSettings: TimezoneSettings,
    @SerializedName("pir_sensitivity_level") val motionSensitivityLevel: String?=null,
    @SerializedName("event_duration") val eventDuration: Int?=null,
    @SerializedName("hdr_enabled") val isHdrEnabled: Boolean?=null,
    @SerializedName("always_on") val isAlwaysOnEnabled: Boolean?=null,
    @SerializedName("fld_lt_mode") val floodLightMode: String?=null,
    @SerializedName("rb_lt_motion") val rbLightEnabled: Boolean?=null,
    @SerializedName("guide_lamp_mode") val guideLampMode: String?=null
)
