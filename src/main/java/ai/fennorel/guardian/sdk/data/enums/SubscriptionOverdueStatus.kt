/*
 * Overdue states mapped to the strings "Grace" and "TrialOverdue".
 */
package ai.fennorel.guardian.sdk.data.enums

enum class SubscriptionOverdueStatus(val value: String) {
    GRACE("Grace"),
    TRAIL_OVER_DUE("TrialOverdue")
}
