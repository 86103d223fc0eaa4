/*
 * Each comparison operator carries its symbol plus a short two-letter code.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class Operand(val symbol: String, val oData: String) {
    EQ("=", "eq"),
    NEQ("!=", "ne"),
    GT(">", "gt"),
    LT("<", "lt"),
    GTE(">=", "ge"),
    LTE("<=", "le")
}
