/*
 * Wraps the listing items Gson reads from the JSON "cameras" array.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AmazonListing(
    @SerializedName("cameras") val listings: List<AmazonListingItem>
)
