/*
 * Subscription tiers mapped to the strings "Preview", "Trial" and "Paid".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SubscriptionType(val value: String) {
    PREVIEW("Preview"),
    TRIAL("Trial"),
    PAID("Paid")
}
