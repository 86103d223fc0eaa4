package ai.fennorel.guardian.sdk.data.enums.cluster

/**
 * id is the cluster's id in a device's cluster list.
 */
enum class DeviceClusterTypes(val id: String) {
    AlarmLight("AlarmLight"),
    AlwaysON("AlwaysON"),
    AudioSettings("AudioSettings"),
    BitRate("BitRate"),
    BlockActivityZone("BlockActivityZone"),
    CameraLight("CameraLight"),
    EdgeAI("EdgeAI"),
    EventDuration("EventDuration"),
    EventScheduling("EventScheduling"),
    FloodLight("FloodLight"),
    GuideLamp("GuideLamp"),
    HDREnable("HDREnable"),
    HumanTracking("HumanTracking"),
    ManualSiren("ManualSiren"),
    MotionDetection("MotionDetection"),
    MotionSensorSensitivityLevel("MotionSensorSensitivityLevel"),
    NightVision("NightVision"),
    OSDSettings("OSDSettings"),
    PIRSensorSensitivityLevel("PIRSensorSensitivityLevel"),
    PTZ("PTZ"),
    PrivacyMode("PrivacyMode"),
    RSSI("RSSI"),
    RotationalAngle("RotationalAngle"),
    SDCardSettings("SDCardSettings"),
    StatusLight("StatusLight"),
    TimeZone("TimeZone")
}
