/*
 * Integer codes for night vision: Auto 0, On 1, Off 2.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class NightVisionMode(val value: Int) {
    Auto(0),
    On(1),
    Off(2)
}
