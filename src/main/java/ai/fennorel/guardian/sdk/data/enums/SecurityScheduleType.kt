/*
 * Schedule action types mapped to the strings "Arm" and "Disarm".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SecurityScheduleType(val value: String) {
    ARM("Arm"),
    DISARM("Disarm")
}
