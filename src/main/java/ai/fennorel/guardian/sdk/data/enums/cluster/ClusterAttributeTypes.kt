package ai.fennorel.guardian.sdk.data.enums.cluster

/**
 * id is the attribute's id inside its cluster.
 */
enum class ClusterAttributeTypes(val id: String) {
    AlarmLightMode("AlarmLightMode"),
    AlwaysON("AlwaysON"),
    BlockActivityZoneEnabled("BlockActivityZoneEnabled"),
    BlockActivityZoneZones("BlockActivityZoneZones"),
    CVRMode("CVRMode"),
    CameraLightLight("CameraLightLight"),
    CameraLightLightMode("CameraLightLightMode"),
    EdgeAiAnimal("EdgeAiAnimal"),
    EdgeAiPerson("EdgeAiPerson"),
    EdgeAiVehicle("EdgeAiVehicle"),
    EventDuration("EventDuration"),
    EventSchedulingEnabled("EventSchedulingEnabled"),
    EventSchedulingEndTime("EventSchedulingEndTime"),
    EventSchedulingStartTime("EventSchedulingStartTime"),
    FloodLightMode("FloodLightMode"),
    GuideLampMode("GuideLampMode"),
    HDREnable("HDREnable"),
    MicrophoneEnabled("MicrophoneEnabled"),
    MotionDetection("MotionDetection"),
    MotionDetectionCoolDownPeriod("MotionDetectionCoolDownPeriod"),
    MotionSensitivityLevel("MotionSensitivityLevel"),
    MotionTracking("MotionTracking"),
    NightVisionMode("NightVisionMode"),
    OsdLogo("OsdLogo"),
    OsdTime("OsdTime"),
    PAN("PAN"),
    PIRSensitivityLevel("PIRSensitivityLevel"),
    PrivacyMode("PrivacyMode"),
    RotationalAngle("RotationalAngle"),
    SpeakerEnabled("SpeakerEnabled"),
    SpeakerVolume("SpeakerVolume"),
    StatusLight("StatusLight"),
    TILT("TILT"),
    TimeZoneIdentifier("TimeZoneIdentifier")
}
