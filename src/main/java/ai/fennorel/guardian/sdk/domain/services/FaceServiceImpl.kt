package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Face
import ai.fennorel.guardian.sdk.data.entity.request.CreateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.response.CreateFaceResponse
import ai.fennorel.guardian.sdk.data.enums.FaceAngles
import ai.fennorel.guardian.sdk.data.remote.face.FaceRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.FaceService

import android.content.Context
import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class FaceServiceImpl : FaceService {

    /**
     * This is resolved from the injector on first access, so FaceRepository must be registered
     * before any service call runs.
     */
    private val faceRepository: FaceRepository by lazy {
        InjectorImpl.get(FaceRepository::class.java.name)
    }

    /**
     * The context is only used for its cacheDir, where angle images are written before upload.
     */
    private val context: Context by lazy {
        InjectorImpl.get(Context::class.java.name)
    }

    /**
     * The scope is created on first use. It is shared by every call on this instance.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /**
     * Processes and uploads face angles.
     *
     * @param folder The folder to upload the face angles to.
     * @param faceAngles A map of face angles to their corresponding bitmaps.
     * @param authToken The authorization token for the upload.
     * @param uploadUrl The URL to upload the face angles to.
     * @param uploadCount A callback invoked with the number of angles uploaded so far.
     * @param onError A callback to be invoked when the upload fails.
     * @return The file path of the center angle image, used as thumbnail.
     */
    private suspend fun processAndUploadFaceAngles(
        folder: String,
        faceAngles: Map<FaceAngles, Bitmap>,
        authToken: String,
        uploadUrl: String,
        uploadCount: (Int) -> Unit,
        onError: (ApiError) -> Unit
    ): String {
        var uploadedCount = 0
        var hasErrorOccurred = false
        // This stays empty when the map has no CENTER entry, and the empty path then reaches
        // onSuccess.
        var thumbnailFilePath = ""
        faceAngles.forEach { (angle, image) ->
            if (!hasErrorOccurred) {
                val filePath = createImageFile(context.cacheDir, angle, image)
                if (angle == FaceAngles.CENTER) {
                    thumbnailFilePath = filePath
                }
                faceRepository.uploadFaceAngle(
                    folder,
                    filePath,
                    authToken,
                    uploadUrl,
                    {
                        // The count is cumulative, so three successful angles report 1, 2, then 3.
                        uploadedCount++
                        uploadCount(uploadedCount)
                    },
                    {
                        // the count check below reports the failure, once
                        hasErrorOccurred = true
                    }
                )
            }
        }
        // This check assumes uploadFaceAngle has run its callbacks before it returns. A failed or
        // unreported angle leaves the count short and raises IOException. An empty map passes with
        // 0 == 0, so the result is an empty path.
        if (uploadedCount != faceAngles.size) {
            throw IOException("Failed to upload face angles")
        }
        return thumbnailFilePath
    }

    /**
     * Creates an image file for a given face angle and returns its absolute path.
     *
     * @param cacheDir The cache directory to save the file in.
     * @param angle The face angle to create the file for.
     * @param image The bitmap to save as an image file.
     * @return The absolute path of the created image file.
     */
    private fun createImageFile(
        cacheDir: File,
        angle: FaceAngles,
        image: Bitmap
    ): String {
        // There is one file per angle, named from the enum, such as CENTER.jpg. Every call reuses
        // the same cache files, so a later upload overwrites an earlier one's images.
        val file = File(cacheDir, "${angle.name}.jpg")
        // use closes the stream even if compress throws. A quality of 100 is the highest JPEG
        // quality.
        FileOutputStream(file).use { out ->
            image.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        return file.absolutePath
    }

    /**
     * Retrieves faces from the server.
     *
     * @param spaceId The ID of the space to retrieve faces from.
     * @param onSuccess The callback to invoke when the faces are successfully retrieved.
     * @param onError The callback to invoke when the faces cannot be retrieved.
     */
    override fun getFaces(
        spaceId: String,
        onSuccess: (authorizationToken: String?, faces: List<Face>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Callbacks run on an IO dispatcher thread, so callers must switch threads themselves
        // before touching UI.
        scope.launch(Dispatchers.IO) {
            // Only the first emission is used. If the flow completes without emitting, neither
            // onSuccess nor onError is called.
            val dataState = faceRepository.getFaces(spaceId).firstOrNull()
            // data and error are checked independently, so a state carrying both fires both
            // callbacks.
            dataState?.data?.let {
                onSuccess(it.authorizationToken, it.faces)
            }
            dataState?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * Creates a new face in a space.
     *
     * @param spaceId The ID of the space to create the face in.
     * @param name The name of the new face.
     * @param onSuccess The callback to invoke when the face is successfully created.
     * @param onError The callback to invoke when the face cannot be created.
     */
    override fun createFace(
        spaceId: String,
        name: String,
        onSuccess: (CreateFaceResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val request = CreateFaceRequest(name)
            val dataState = faceRepository.createFace(spaceId, request).firstOrNull()
            dataState?.data?.let {
                onSuccess(it)
            }
            dataState?.error?.let {
                onError(it)
            }

        }
    }

    /**
     * Uploads face angles to a specific folder.
     *
     * @param folder The folder to upload the face angles to.
     * @param faceAngles A map of face angles to their corresponding bitmaps.
     * @param authToken The authorization token for the upload.
     * @param uploadUrl The URL to upload the face angles to.
     * @param uploadCount A callback invoked with the number of angles uploaded so far.
     * @param onSuccess A callback to be invoked when the upload is successful.
     * @param onError A callback to be invoked when the upload fails.
     */
    override fun uploadFaceAngles(
        folder: String,
        faceAngles: Map<FaceAngles, Bitmap>,
        authToken: String,
        uploadUrl: String,
        uploadCount: (Int) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            try {
                val thumbnailFilePath = processAndUploadFaceAngles(
                    folder,
                    faceAngles,
                    authToken,
                    uploadUrl,
                    uploadCount,
                    onError
                )
                onSuccess(thumbnailFilePath)
            } catch (e: IOException) {
                onError(ApiError("500", e.message ?: "Failed to upload face angles"))
            }
        }
    }


    /**
     * Updates an existing face in a space.
     *
     * @param request The request object containing the face data to be updated.
     * @param onSuccess The callback to invoke when the face is successfully updated.
     * @param onError The callback to invoke when the face cannot be updated.
     */
    override fun updateFace(
        spaceId: String,
        request: UpdateFaceRequest,
        onSuccess: (Face) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val dataState = faceRepository.updateFace(spaceId, request).firstOrNull()
            dataState?.data?.let {
                onSuccess(it)
            }
            dataState?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * Function to delete a face
     *
     * @param faceId The ID of the face to be deleted.
     * @param onSuccess The callback to invoke when the face is successfully deleted.
     * @param onError The callback to invoke when an error occurs during the deletion process.
     */
    override fun deleteFace(
        spaceId: String,
        faceId: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val dataState = faceRepository.deleteFace(spaceId, faceId).firstOrNull()
            // Deletion counts as successful only when the state carries non-null data. Its value
            // is ignored.
            dataState?.data?.let {
                onSuccess()
            }
            dataState?.error?.let {
                onError(it)
            }
        }
    }


}
