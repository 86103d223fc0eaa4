/*
 * Holds one bird candidate: its id, name and a Float probability.
 */
package ai.fennorel.guardian.sdk.data.entity

data class Bird(
        val id: String,
        val name: String,
        val probability: Float
        )
