/*
 * Subscription states mapped to the strings "Cancelled" and "Active".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SubscriptionStatus(val value: String) {
    CANCELLED("Cancelled"),
    ACTIVE("Active")
}
