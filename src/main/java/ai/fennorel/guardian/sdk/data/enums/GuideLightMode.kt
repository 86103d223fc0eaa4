package ai.fennorel.guardian.sdk.data.enums

/**
 * This shares Intel, Off and CLR with LightMode but has no IR.
 */
enum class GuideLightMode {
    Intel,
    Off,
    CLR
}
