/*
 * Reads camera capabilities and current settings from a DeviceCluster. Each function finds the
 * first entry in its clusters list whose id matches a DeviceClusterTypes entry, then the first
 * matching ClusterAttributeTypes attribute in that cluster, then that attribute's property.
 * Capability checks return true when the cluster, or the cluster and the attribute, are present.
 * Setting readers turn the property's value or labels into a Boolean, String, Int or list, and
 * return false, an empty string or list, or 0 when any link in the chain is missing. The file
 * keeps no state, so every function does its own lookup and callers may invoke them in any order.
 */
@file:JvmName("DeviceClusterKt")

package ai.fennorel.guardian.sdk.data.entity.cluster

import ai.fennorel.guardian.sdk.data.enums.cluster.ClusterAttributeTypes
import ai.fennorel.guardian.sdk.data.enums.cluster.DeviceClusterTypes

/**
 * Default lower bound used by tiltStep and panStep when the property or its min is absent. With
 * max also absent, the range becomes 0 - (-4000) = 4000.
 */
private const val STEPS = 4000
/**
 * Multiplier applied to the computed range, so both step functions return a non-positive number
 * whenever max is at least min. For example, a range of 200 becomes -200.
 */
private const val FLIP_SIGN = -1

// Motion Detection
fun DeviceCluster.supportsMotionDetection(): Boolean {
    // True only when the MotionDetection cluster exists and has a MotionDetection attribute. The
    // attribute's value is not read, so a disabled setting still counts as supported.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionDetection.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionDetection.id } != null
}

/**
 * as? binds before ==, so a missing cluster, attribute or property, or a value that is not a
 * Boolean (such as the string "true"), all become null == true and give false.
 */
fun DeviceCluster.isMotionDetectionEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionDetection.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionDetection.id }?.property?.value as? Boolean == true
}

/**
 * Looks for the cooldown attribute inside the MotionDetection cluster rather than in a cluster of
 * its own.
 */
fun DeviceCluster.supportsMotionDetectionCooldown(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionDetection.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionDetectionCoolDownPeriod.id } != null
}

/**
 * The result is a label taken from the same list that coolDownPeriodOptions returns, not the raw
 * stored value.
 */
fun DeviceCluster.coolDownPeriod(): String {
    val property =
        this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionDetection.id }
            ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionDetectionCoolDownPeriod.id }?.property

    // Matches the stored value against each label's enum with equals, so a boxed Int 1 does not
    // match a Long 1. No property, no labels or no match gives an empty string.
    return property?.labels?.firstOrNull { it.enum == property.value }?.label ?: ""
}

/**
 * Returns an empty list when anything in the chain is missing, unlike motionSensitivityOptions and
 * pirSensitivityOptions, which return null in that case.
 */
fun DeviceCluster.coolDownPeriodOptions(): List<DisplayLabel> {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionDetection.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionDetectionCoolDownPeriod.id }?.property?.labels
        ?: listOf()
}


// Motion Sensor Sensitivity Level
fun DeviceCluster.supportsMotionSensitivity(): Boolean {
    // The cluster's presence alone counts as support. motionSensitivityLevel can still return an
    // empty string if the cluster lacks the MotionSensitivityLevel attribute.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionSensorSensitivityLevel.id } != null
}

fun DeviceCluster.motionSensitivityLevel(): String {
    val property =
        this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionSensorSensitivityLevel.id }
            ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionSensitivityLevel.id }?.property

    // Uses the same label lookup as coolDownPeriod: the first label whose enum equals the stored
    // value, or an empty string.
    return property?.labels?.firstOrNull { it.enum == property.value }?.label ?: ""
}

/**
 * Returns null, not an empty list, when the cluster, attribute, property or labels are missing, so
 * callers must handle null.
 */
fun DeviceCluster.motionSensitivityOptions(): List<DisplayLabel>? {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.MotionSensorSensitivityLevel.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionSensitivityLevel.id }?.property?.labels
}

// Human Tracking
fun DeviceCluster.supportsHumanTracking(): Boolean {
    // Checks only the cluster. isHumanTrackingEnabled reads the MotionTracking attribute inside
    // it.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.HumanTracking.id } != null
}

// PIR Sensor Sensitivity
fun DeviceCluster.supportsPirSensitivity(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PIRSensorSensitivityLevel.id } != null
}

fun DeviceCluster.pirSensitivityLevel(): String {
    val property =
        this.clusters.firstOrNull { it.id == DeviceClusterTypes.PIRSensorSensitivityLevel.id }
            ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PIRSensitivityLevel.id }?.property

    return property?.labels?.firstOrNull { it.enum == property.value }?.label ?: ""
}

/**
 * Like motionSensitivityOptions, this yields null when anything along the chain is missing.
 */
fun DeviceCluster.pirSensitivityOptions(): List<DisplayLabel>? {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PIRSensorSensitivityLevel.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PIRSensitivityLevel.id }?.property?.labels
}

// Block Activity Zones
fun DeviceCluster.supportsActivityZone(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.BlockActivityZone.id } != null
}

/**
 * A value that is not a Boolean gives false through the safe cast, exactly as a missing attribute
 * does.
 */
fun DeviceCluster.isActivityZoneEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.BlockActivityZone.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.BlockActivityZoneEnabled.id }?.property?.value as? Boolean
        ?: false
}

/**
 * Reads the zones attribute as a list of any element type and converts each entry through its
 * string form, so both numbers and numeric strings parse. For example, [1, "2.5", "x", null]
 * becomes [1, 2]: "2.5" parses to 2.5 and truncates to 2, while "x" and the string "null" fail to
 * parse and are dropped.
 */
fun DeviceCluster.activityZones(): List<Int> {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.BlockActivityZone.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.BlockActivityZoneZones.id }?.property?.value as? List<*>)
        ?.mapNotNull {
            // toInt truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
            it.toString().toFloatOrNull()?.toInt()
        } ?: listOf()
}

// Lights
fun DeviceCluster.supportsStatusLight(): Boolean {
    // Each light support check tests only for the cluster. The mode and state readers below look
    // up their own attributes and return defaults when those are absent.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.StatusLight.id } != null
}

fun DeviceCluster.supportsCameraLight(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.CameraLight.id } != null
}

fun DeviceCluster.supportsNightVision(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.NightVision.id } != null
}

fun DeviceCluster.supportsGuideLamp(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.GuideLamp.id } != null
}

fun DeviceCluster.supportsAlarmLight(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AlarmLight.id } != null
}

fun DeviceCluster.supportsFloodLight(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.FloodLight.id } != null
}

/**
 * False both when the light is disabled and when the attribute is absent. Pair it with
 * supportsStatusLight to tell the two cases apart.
 */
fun DeviceCluster.isStatusLightEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.StatusLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.StatusLight.id }?.property?.value as? Boolean
        ?: false
}

// Night Vision
fun DeviceCluster.nightVisionOptions(): List<String> {
    // Null labels become empty strings rather than being dropped, so the result keeps one entry
    // per label in the property's order.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.NightVision.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.NightVisionMode.id }?.property?.labels?.map { it.label ?: "" }
        ?: listOf()
}

/**
 * Returns the raw value's string form, not its display label. The whole nullable chain is
 * converted with toString, so a missing cluster, attribute or property yields the string "null"
 * rather than an empty string.
 */
fun DeviceCluster.nightVision(): String {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.NightVision.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.NightVisionMode.id }?.property?.value).toString()
}

// Time Zone
fun DeviceCluster.supportsTimeZone(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.TimeZone.id } != null
}

/**
 * Uses the same toString on a nullable chain as nightVision, so an absent identifier comes back as
 * "null".
 */
fun DeviceCluster.timeZone(): String {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.TimeZone.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.TimeZoneIdentifier.id }?.property?.value).toString()
}

// OSD
fun DeviceCluster.supportsOSDSettings(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.OSDSettings.id } != null
}

/**
 * Both OSD readers return false for an absent or non-Boolean value. supportOSDLogo and
 * supportOSDTimestamp report whether each attribute exists.
 */
fun DeviceCluster.showOsdLogo(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.OSDSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.OsdLogo.id }?.property?.value as? Boolean
        ?: false
}

fun DeviceCluster.showOsdTime(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.OSDSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.OsdTime.id }?.property?.value as? Boolean
        ?: false
}

// Camera Light
fun DeviceCluster.cameraLightOptions(): List<String> {
    // Reads the CameraLightLightMode attribute, which cameraLightMode also reads for the current
    // value.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.CameraLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.CameraLightLightMode.id }?.property?.labels?.map { it.label ?: "" }
        ?: listOf()
}

/**
 * Reads the CameraLightLight attribute, which is separate from the mode attribute used by
 * cameraLightOptions.
 */
fun DeviceCluster.isLightOn(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.CameraLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.CameraLightLight.id }?.property?.value as? Boolean
        ?: false
}

// Flood Light
fun DeviceCluster.floodLightModeOptions(): List<String> {
    // floodLightMode reads the same FloodLightMode attribute but returns the raw value's string,
    // while this list holds the labels.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.FloodLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.FloodLightMode.id }?.property?.labels?.map { it.label ?: "" }
        ?: listOf()
}

fun DeviceCluster.floodLightMode(): String {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.FloodLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.FloodLightMode.id }?.property?.value).toString()
}

// Guide Light
fun DeviceCluster.guideLightModeOptions(): List<String> {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.GuideLamp.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.GuideLampMode.id }?.property?.labels?.map { it.label ?: "" }
        ?: listOf()
}

/**
 * Returns "null" when the GuideLamp cluster or its mode attribute is missing, because toString
 * runs on the null chain.
 */
fun DeviceCluster.guideLightMode(): String {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.GuideLamp.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.GuideLampMode.id }?.property?.value).toString()

}

fun DeviceCluster.cameraLightMode(): String {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.CameraLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.CameraLightLightMode.id }?.property?.value).toString()
}

// Alarm Light
fun DeviceCluster.alarmLightMode(): Boolean {
    // Read as a Boolean, so any non-Boolean value gives false.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AlarmLight.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.AlarmLightMode.id }?.property?.value as? Boolean
        ?: false
}

// Privacy Mode
fun DeviceCluster.supportsPrivacyMode(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PrivacyMode.id } != null

}

/**
 * False when privacy mode is off, absent, or stored as a non-Boolean.
 */
fun DeviceCluster.isInPrivacyMode(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PrivacyMode.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PrivacyMode.id }?.property?.value as? Boolean
        ?: false
}

// Camera Orientation
fun DeviceCluster.supportsRotation(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.RotationalAngle.id } != null
}

/**
 * The value is converted to a string and then parsed as a float, so numbers and numeric strings
 * both work. For example, 90.0 gives "90.0" and then 90. A missing value becomes "null", fails to
 * parse and gives 0, the same result as a real angle of 0.
 */
fun DeviceCluster.rotationAngle(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.RotationalAngle.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.RotationalAngle.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

// PTZ
fun DeviceCluster.supportsPTZ(): Boolean {
    // supportsPTZ needs only the cluster, while supportsPan and supportsTilt also need the
    // matching attribute.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id } != null
}

fun DeviceCluster.supportsPan(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PAN.id } != null
}

fun DeviceCluster.supportsTilt(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.TILT.id } != null
}

/**
 * Parses the same way as rotationAngle: truncation toward zero, and 0 for a missing or non-numeric
 * value.
 */
fun DeviceCluster.pan(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PAN.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

fun DeviceCluster.tilt(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.TILT.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

/**
 * Computes the negated span of the tilt property's min..max. For example, min -100 and max 100
 * give a range of 200 and a result of -200. A missing property uses max 0 and min -STEPS, giving 0
 * - (-4000) = 4000 and a result of -4000. If only one bound is present, the default still applies
 * to the other.
 */
fun DeviceCluster.tiltStep(): Int {
    val tilt =
        this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
            ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.TILT.id }?.property

    val max = tilt?.max ?: 0
    val min = tilt?.min ?: -STEPS

    val range = max - min

    return range * FLIP_SIGN
}

/**
 * Performs the same computation as tiltStep on the PAN attribute, with the same defaults.
 */
fun DeviceCluster.panStep(): Int {
    val pan =
        this.clusters.firstOrNull { it.id == DeviceClusterTypes.PTZ.id }
            ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.PAN.id }?.property

    val max = pan?.max ?: 0
    val min = pan?.min ?: -STEPS

    val range = max - min

    return range * FLIP_SIGN
}

// HDR
fun DeviceCluster.supportsHDR(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.HDREnable.id } != null
}

fun DeviceCluster.isHdrEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.HDREnable.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.HDREnable.id }?.property?.value as? Boolean
        ?: false
}

// Edge AI
fun DeviceCluster.supportsEdgeAIPerson(): Boolean {
    // Each Edge AI detector is supported only when the EdgeAI cluster carries that detector's own
    // attribute, so person, animal and vehicle support are reported independently.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiPerson.id } != null
}

/**
 * The Edge AI enabled readers return false for absent or non-Boolean values.
 */
fun DeviceCluster.isEdgeAiPersonEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiPerson.id }?.property?.value as? Boolean
        ?: false
}

fun DeviceCluster.supportsEdgeAIAnimal(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiAnimal.id } != null
}

fun DeviceCluster.isEdgeAiAnimalEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiAnimal.id }?.property?.value as? Boolean
        ?: false
}

fun DeviceCluster.supportsEdgeAIVehicle(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiVehicle.id } != null
}

fun DeviceCluster.isEdgeAiVehicleEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EdgeAI.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EdgeAiVehicle.id }?.property?.value as? Boolean
        ?: false
}

// Always On
fun DeviceCluster.supportsAlwaysOn(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AlwaysON.id } != null
}

fun DeviceCluster.isAlwaysOnEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AlwaysON.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.AlwaysON.id }?.property?.value as? Boolean
        ?: false
}

/**
 * Reads the MotionTracking attribute of the HumanTracking cluster, the counterpart to
 * supportsHumanTracking.
 */
fun DeviceCluster.isHumanTrackingEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.HumanTracking.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MotionTracking.id }?.property?.value as? Boolean
        ?: false
}

// Speaker and MIC
fun DeviceCluster.supportsAudioSettings(): Boolean {
    // supportsAudioSettings needs only the cluster, while supportsSpeaker and supportsMicrophone
    // also require their attributes.
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id } != null
}

fun DeviceCluster.isSpeakerEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.SpeakerEnabled.id }?.property?.value as? Boolean
        ?: false
}

fun DeviceCluster.isMicrophoneEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MicrophoneEnabled.id }?.property?.value as? Boolean
        ?: false
}

fun DeviceCluster.supportsSpeaker(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.SpeakerEnabled.id } != null
}

fun DeviceCluster.supportsMicrophone(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.MicrophoneEnabled.id } != null
}

/**
 * Parsed like rotationAngle. An absent volume returns 0, the same as a stored volume of 0.
 */
fun DeviceCluster.speakerVolume(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.AudioSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.SpeakerVolume.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

// Event Duration
fun DeviceCluster.supportsEventDuration(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventDuration.id } != null
}

/**
 * The numeric value is truncated to an Int, or 0 when it is absent or cannot be parsed.
 */
fun DeviceCluster.eventDuration(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventDuration.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EventDuration.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

// Event Scheduling
fun DeviceCluster.supportsEventScheduling(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventScheduling.id } != null

}

fun DeviceCluster.eventSchedulingEnabled(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventScheduling.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EventSchedulingEnabled.id }?.property?.value as? Boolean
        ?: false
}

/**
 * Start and end are read independently and each defaults to 0, so a missing bound cannot be told
 * apart from a stored 0.
 */
fun DeviceCluster.eventScheduleStartTime(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventScheduling.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EventSchedulingStartTime.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

fun DeviceCluster.eventSchedulingEndTime(): Int {
    return (this.clusters.firstOrNull { it.id == DeviceClusterTypes.EventScheduling.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.EventSchedulingEndTime.id }?.property?.value).toString()
        .toFloatOrNull()?.toInt() ?: 0
}

// SD card
fun DeviceCluster.supportsSDCard(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.SDCardSettings.id } != null
}

/**
 * Read as a Boolean from the SDCardSettings cluster, giving false when the value is absent or not
 * a Boolean.
 */
fun DeviceCluster.cvrMode(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.SDCardSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.CVRMode.id }?.property?.value as? Boolean
        ?: false
}

// Others
fun DeviceCluster.supportsBitRate(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.BitRate.id } != null
}

/**
 * These check the attributes within OSDSettings, unlike supportsOSDSettings, which needs only the
 * cluster.
 */
fun DeviceCluster.supportOSDTimestamp(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.OSDSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.OsdTime.id } != null
}

fun DeviceCluster.supportOSDLogo(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.OSDSettings.id }
        ?.attributes?.firstOrNull { it.id == ClusterAttributeTypes.OsdLogo.id } != null
}

// RSSI
fun DeviceCluster.supportsRSSI(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.RSSI.id } != null
}

// Manual Siren
fun DeviceCluster.supportsManualSiren(): Boolean {
    return this.clusters.firstOrNull { it.id == DeviceClusterTypes.ManualSiren.id } != null
}

/**
 * Keys the clusters by id. associateBy keeps the last cluster for a repeated id, while the lookups
 * above use firstOrNull and keep the first, so the two can disagree when ids repeat.
 */
fun DeviceCluster.getClusterMap(): Map<String, Cluster> {
    return this.clusters.associateBy { it.id }
}
