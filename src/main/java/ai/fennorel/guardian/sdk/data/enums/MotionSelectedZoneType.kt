/*
 * Motion zone kind, with Inclusion coded 0 and Exclusion coded 1.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class MotionSelectedZoneType(val value: Int) {
    Inclusion(0),
    Exclusion(1)
}
