package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.EventDetectionSetting
import ai.fennorel.guardian.sdk.data.entity.EventSchedulingSetting
import ai.fennorel.guardian.sdk.data.entity.NightVisionSetting
import ai.fennorel.guardian.sdk.data.entity.NotificationSetting
import ai.fennorel.guardian.sdk.data.entity.OsdSetting
import ai.fennorel.guardian.sdk.data.entity.SDCardSetting
import ai.fennorel.guardian.sdk.data.entity.TimezoneSettings

import com.google.gson.annotations.SerializedName

/**
 * 修改设置
 */
data class UpdateDeviceSettingRequest @JvmOverloads constructor(
    /**
     * 隐私模式
     */
    @SerializedName("privacy_mode")
    var isInPrivacyMode: Boolean? = null,
    /**
     * 灵敏度
     */
    @SerializedName("sensitivity_level")
    var sensitivityLevel: String? = null,
    /**
     * 旋转角度
     */
    @SerializedName("rotation_angle")
    var rotationAngle: Int? = null,
    /**
     * 状态指示灯
     */
    @SerializedName("status_light_enabled")
    var statusLightEnabled: Boolean? = null,
    /**
     * 红外夜视
     */
    @SerializedName("night_vision_settings")
    var nightVisionSettings: NightVisionSetting? = null,
    /**
     * 水印
     */
    @SerializedName("osd_settings")
    var osdSettings: OsdSetting? = null,
    /**
     * 摄像头定时录像
     */
    @SerializedName("event_scheduling_enabled")
    var eventSchedulingEnabled: Boolean? = null,
    /**
     * 设备定时计划表
     */
    @SerializedName("event_scheduling_settings")
    var eventSchedulingSetting: EventSchedulingSetting? = null,
    /**
     * 音频设置
     */
    @SerializedName("audio_settings")
    var audioSettings: UpdateAudioSettings? = null,
    /**
     * 事件检测设置
     */
    @SerializedName("event_detection_settings")
    var eventDetectionSetting: EventDetectionSetting? = null,
    /**
     * 区域移动检测开关
     */
    @SerializedName("motion_zones_enabled")
    var motionZonesEnabled: Boolean? = null,
    /**
     * 区域移动检测信息
     */
    @SerializedName("motion_zone")
    var motionZone: UpdateMotionZoneSettings? = null,
    /**
     * 免打扰
     */
    @SerializedName("notification_settings")
    var notificationSettings: NotificationSetting? = null,

    /**
     * 手动开关
     */
    @SerializedName("lt")
    var isLightOn: Boolean? = null,

    /**
     * 手动开关模式
     */
    @SerializedName("lt_mode")
    var lightMode: String? = null,
    /**
     * SD卡设置
     */
    @SerializedName("sd_card_settings")
    var sdCardSettings: SDCardSetting? = null,
    /**
     * 运动跟踪
     */
    @SerializedName("human_tracking")
    var motionTracking: Boolean? = null,

    /**
     * 人脸识别
     */
    @SerializedName("face_recognition")
    var faceRecognition: Boolean? = null,

    /**
     * 时区
     */
    @SerializedName("timezone_settings")
    var timezoneSettings: TimezoneSettings? = null,

    /**
     * hdr
     */
    @SerializedName("hdr_enabled")
    var isHdrEnabled: Boolean? = null,
    /**
     * 人体红外灵敏度
     */
    @SerializedName("pir_sensitivity_level")
    var motionSensitivityLevel: String? = null,

    /**
     * 录制的时长
     */
    @SerializedName("event_duration")
    var eventDuration: Int? = null,

    /**
     * 全天候持续录制
     */
    @SerializedName("always_on")
    var isAlwaysOnEnabled: Boolean? = null,
    /**
     * 泛光灯
     */
    @SerializedName("fld_lt_mode")
    val floodLightMode: String? = null,
    /**
     * 红蓝爆闪
     */
    @SerializedName("rb_lt_motion")
    val rbLightEnabled: Boolean? = null,
    /**
     * 导引灯
     */
    @SerializedName("guide_lamp_mode")
    val guideLampMode: String? = null

)
