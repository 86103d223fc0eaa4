package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Face
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.response.CreateFaceResponse
import ai.fennorel.guardian.sdk.data.enums.FaceAngles

import android.graphics.Bitmap

/**
 * Faces for a space are created, given angle images, updated, listed and deleted. Every result
 * arrives through a callback.
 */
interface FaceService {
    /**
     * onSuccess also receives the authorization token that comes with the faces.
     */
    fun getFaces(
        spaceId: String,
        onSuccess: (authorizationToken: String?, faces: List<Face>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * To add face on the server
     * @param spaceId The space ID
     * @param name The face name
     * @param onSuccess Callback for successful face creation
     * @param onError Callback for error handling
     */
    fun createFace(
        spaceId: String,
        name: String,
        onSuccess: (response: CreateFaceResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Upload map of FaceAngles as key and its respective image [Bitmap] as value to the server
     * @param folder The folder path
     * @param faceAngles Upload images map, 1 image per face angle
     * @param authToken The bearer token for the REST call
     * @param uploadUrl The upload URL
     * @param uploadCount Callback for the number of uploaded images
     * @param onSuccess Callback for successful face upload
     * @param onError Callback for error handling
     */
    fun uploadFaceAngles(
        folder: String,
        faceAngles: Map<FaceAngles, Bitmap>,
        authToken: String,
        uploadUrl: String,
        uploadCount: (Int) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Update a face on the server
     * @param spaceId The space ID
     * @param request Update face request
     * @param onSuccess Callback for successful UpdateFaceRequest
     * @param onError Callback for error handling
     */
    fun updateFace(
        spaceId: String,
        request: UpdateFaceRequest,
        onSuccess: (Face) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * onSuccess carries no data. The face is identified only by faceId within spaceId.
     */
    fun deleteFace(
        spaceId: String,
        faceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )
}
