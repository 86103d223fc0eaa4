package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.AmazonListing
import ai.fennorel.guardian.sdk.data.entity.ApiError

/**
 * Not scoped to any space; getAmazonListing takes only its two callbacks.
 */
interface GlobalService {
    /**
     * Get the Amazon listing
     * @param onSuccess Callback for successful Amazon listing retrieval
     * @param onError Callback for error handling
     */
    fun getAmazonListing(
        onSuccess: (AmazonListing) -> Unit,
        onError: (ApiError) -> Unit
    )
}
