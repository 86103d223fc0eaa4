/*
 * Deployment environments with integer codes that go down from DEV (3) to PRODUCTION (1).
 */
package ai.fennorel.guardian.sdk.data.enums

enum class Environment(val value: Int) {
    DEV(3),
    STAGING(2),
    PRODUCTION(1)
}
