/*
 * Describes one bird image by its url, a list of tags and a resolution string.
 */
package ai.fennorel.guardian.sdk.data.entity

data class BirdImage(
            val tags: List<String>,
            val url: String,
            val resolution: String
        )
