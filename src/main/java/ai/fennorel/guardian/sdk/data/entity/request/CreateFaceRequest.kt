/*
 * Request body carrying only the name for a new face.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class CreateFaceRequest(
    var name: String
)
