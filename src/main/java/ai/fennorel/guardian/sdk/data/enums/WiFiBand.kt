/*
 * Wi-Fi bands holding readable labels "2.4 GHz" and "5 GHz".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class WiFiBand(val value: String) {
    TWO_GHZ("2.4 GHz"),
    FIVE_GHZ("5 GHz")
}
