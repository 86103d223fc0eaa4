/*
 * Power source labels; ACAndBattery uses the string "ACnBattery".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class PowerSource(val value: String) {
    Battery("Battery"),
    AC("AC"),
    ACAndBattery("ACnBattery")
}
