/*
 * Integer codes for motion zone layouts: Block is 0, Coord is 1.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class MotionZoneType(val value: Int) {
    Block(0),
    Coord(1)
}
