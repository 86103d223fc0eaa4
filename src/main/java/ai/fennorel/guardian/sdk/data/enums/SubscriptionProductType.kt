/*
 * Subscription product kinds mapped to the strings "HomeSecurity" and "Bird".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SubscriptionProductType(val value: String) {
    HOME_SECURITY("HomeSecurity"),
    BIRD("Bird")
}
