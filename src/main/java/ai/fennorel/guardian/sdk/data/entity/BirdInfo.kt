/*
 * Gathers a bird's details: an article link, its images, an optional call and a text extract.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class BirdInfo(
    val id: String,
    val name: String,
    @SerializedName("article_link")
    val articleLink: String,
    val images: List<BirdImage>,
    val call: BirdCall? = null,
    val extract: String
)
