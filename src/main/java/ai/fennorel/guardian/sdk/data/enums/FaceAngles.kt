/*
 * Head positions from top to bottom and left to right, with no attached values.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class FaceAngles {
    BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER,
    LEFT,
    RIGHT,
    SLIGHTLY_LEFT,
    SLIGHTLY_RIGHT,
    TOP_LEFT,
    TOP_RIGHT,
    TOP
}
