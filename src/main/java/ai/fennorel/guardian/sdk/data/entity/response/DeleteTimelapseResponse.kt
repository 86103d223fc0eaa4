package ai.fennorel.guardian.sdk.data.entity.response

/**
 * Response model holding the list of strings the server returns under deleted.
 */
data class DeleteTimelapseResponse(
    val deleted: List<String>
)
