package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.BirdInfo

/**
 * A single bird lookup within a space. The result or the failure arrives through a callback, not
 * as a return value.
 */
interface BirdService {
    /**
     * Get bird by id from the server
     * @param spaceId The space ID that bird belongs to
     * @param birdId The bird ID
     * @param onSuccess Callback for successful bird retrieval
     * @param onError Callback for error handling
     */
    fun getBird(
        spaceId: String,
        birdId: String,
        onSuccess: (BirdInfo) -> Unit,
        onError: (ApiError) -> Unit
    )
}
