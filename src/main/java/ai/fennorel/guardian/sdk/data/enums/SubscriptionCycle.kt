/*
 * Billing cycles holding their length in months: 1 or 12.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SubscriptionCycle(val month: Int) {
    MONTHLY(1),
    YEARLY(12)
}
