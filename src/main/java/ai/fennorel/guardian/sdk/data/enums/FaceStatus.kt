/*
 * Face record states, from creation through image upload to embedding success or failure.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class FaceStatus {
    Created,
    ImagesUploading,
    ImagesUploaded,
    EmbeddingGenerated,
    EmbeddingGenerationFailed
}
