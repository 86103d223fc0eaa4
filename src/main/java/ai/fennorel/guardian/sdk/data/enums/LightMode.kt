/*
 * Light modes by name only; unlike GuideLightMode, this set also has IR.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class LightMode {
    Intel,
    IR,
    CLR,
    Off
}
