/*
 * Rotation choices holding their angle in degrees, 180 or 0.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class RotationAngle(val value: Int) {
    Angle180(180),
    Angle0(0)
}
