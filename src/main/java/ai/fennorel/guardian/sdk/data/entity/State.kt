/*
 * Pairs a state's code with its name; equality compares both fields.
 */
package ai.fennorel.guardian.sdk.data.entity

data class State(
    val code: String,
    val name: String
)
