/*
 * Pairs a bird call's source string with its url; neither can be null.
 */
package ai.fennorel.guardian.sdk.data.entity

data class BirdCall(
        val source: String,
        val url: String
        )
