/*
 * Motion sensor sensitivity levels coded from 0 for Low to 2 for High.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class MotionSensorSensitivity(val value: Int) {
    Low(0),
    Medium(1),
    High(2),
}
