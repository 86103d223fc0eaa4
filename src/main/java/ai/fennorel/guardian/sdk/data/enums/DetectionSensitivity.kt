/*
 * Three detection sensitivity levels coded 0 for Low up to 2 for High.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class DetectionSensitivity(val value: Int) {
    Low(0),
    Medium(1),
    High(2)
}
