/*
 * Wraps the remote face endpoints and a direct file upload. getFaces, createFace, updateFace and
 * deleteFace each build an HttpRequest inside a cold flow and run it through the injected
 * HttpClient. Each throws HttpException when the status is outside success, parses a body that
 * looks like JSON with Gson into the expected type, and turns anything thrown into DataState.error
 * through catch. No request is sent until the returned flow is collected, and each collection
 * sends a new one. uploadFaceAngle instead streams a local file over HttpURLConnection on the IO
 * dispatcher and reports the outcome through callbacks.
 */
package ai.fennorel.guardian.sdk.data.remote.face

import ai.fennorel.guardian.sdk.data.entity.Face
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.CreateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.response.CreateFaceResponse
import ai.fennorel.guardian.sdk.data.entity.response.FacesResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.HttpStatusCode
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * The only state is the injected HTTP client, which all four flow methods share.
 */
internal class FaceRepository {

    private val httpClient: HttpClient by inject()

    /**
     * Get faces
     *
     * @return Flow<DataState<FacesResponse>>
     */
    fun getFaces(spaceId: String) = flow {
        // The space id goes in as a named path value, and include_token=true is added as an
        // equality query.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.FACES.endpoint,
                name = Endpoints.Apollo.FACES.name,
                paths = listOf("space_id" to spaceId),
                queries = listOf(Triple("include_token", Operand.EQ, "true"))
            )
        )
        // Throwing here, rather than emitting, sends non-success responses through the catch
        // below, so collectors get DataState.error wrapping an HttpException.
        if (response.code !in success) {
            throw HttpException(response)
        }
        val gson: Gson by inject()
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as FacesResponse))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
            // The anonymous TypeToken subclass keeps the full generic type for Gson at runtime.
            val type = object : TypeToken<FacesResponse>() {}.type
            emit((gson.fromJson<FacesResponse>(response.body, type) as FacesResponse).let {
                DataState.success(it)
            })
        } else {
            emit(DataState.success(Unit as FacesResponse))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * Create face
     *
     * @return Flow<DataState<CreateFaceResponse>>
     */
    fun createFace(spaceId: String, request: CreateFaceRequest) = flow {
        // Posts the request object as the body to the same faces endpoint that getFaces reads.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Apollo.FACES.endpoint,
                name = Endpoints.Apollo.FACES.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
        )
        if (response.code !in success) {
            throw HttpException(response)
        }
        val gson: Gson by inject()
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as CreateFaceResponse))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
            val type = object : TypeToken<CreateFaceResponse>() {}.type
            emit((gson.fromJson<CreateFaceResponse>(response.body, type) as CreateFaceResponse).let {
                DataState.success(it)
            })
        } else {
            emit(DataState.success(Unit as CreateFaceResponse))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * Update face
     *
     * @return Flow<DataState<Face>>
     */
    fun updateFace(spaceId: String, request: UpdateFaceRequest) = flow {
        // The face id comes from the request itself, so it is used both in the path and inside the
        // body.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Apollo.FACE.endpoint,
                name = Endpoints.Apollo.FACE.name,
                body = request,
                paths = listOf(
                    "space_id" to spaceId,
                    "face_id" to request.id,
                )
            )
        )
        if (response.code !in success) {
            throw HttpException(response)
        }
        val gson: Gson by inject()
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as Face))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
            val type = object : TypeToken<Face>() {}.type
            emit((gson.fromJson<Face>(response.body, type) as Face).let {
                DataState.success(it)
            })
        } else {
            emit(DataState.success(Unit as Face))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * Delete face
     *
     * @return Flow<DataState<Unit>>
     */
    fun deleteFace(spaceId: String, faceId: String) = flow {
        // Sends no body and keys the face by both space id and face id.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.DELETE,
                endpoint = Endpoints.Apollo.FACE.endpoint,
                name = Endpoints.Apollo.FACE.name,
                paths = listOf(
                    "space_id" to spaceId,
                    "face_id" to faceId
                )
            )
        )
        if (response.code !in success) {
            throw HttpException(response)
        }
        val gson: Gson by inject()
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(response.body)) {
            val type = object : TypeToken<Unit>() {}.type
            emit((gson.fromJson<Unit>(response.body, type) as Unit).let {
                DataState.success(it)
            })
        } else {
            emit(DataState.success(Unit))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * Callbacks do not return results, so callers learn the outcome only through onSuccess or
     * onError with a status code.
     */
    internal suspend fun uploadFaceAngle(
        folder: String,
        filePath: String,
        authToken: String,
        uploadUrl: String,
        onSuccess: () -> Unit,
        onError: (Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val file = File(filePath)
        // This early onError(404) runs on the IO context, while the later callbacks switch to
        // Main.
        if (!file.exists()) {
            onError(404)
            return@withContext
        }

        var connection: HttpURLConnection? = null
        try {
            val url = URL(uploadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                useCaches = false
                setRequestProperty("Authorization", authToken)
                // The file name header combines folder and base name, so folder "u1" and
                // "/x/a.jpg" give "u1/a.jpg".
                setRequestProperty("X-Bz-File-Name", "$folder/${file.name}")
                setRequestProperty("Content-Type", "image/jpg")
                // All headers, including the digest, must be set before outputStream is opened,
                // because HttpURLConnection rejects header changes once the request has been sent.
                // The digest needs a full read of the file before the upload read.
                setRequestProperty("X-Bz-Content-Sha1", calculateSHA1(file))
            }

            // Write file to connection
            DataOutputStream(connection.outputStream).use { outputStream ->
                FileInputStream(file).use { inputStream ->
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    // read returns -1 at end of file. Only bytesRead bytes are written, so a short
                    // last chunk does not send stale buffer contents.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
                outputStream.flush()
                outputStream.close()
            }

            // Get response
            val responseCode = connection.responseCode
            // Only an exact 200 counts as success. Any other code, such as 201, goes to onError
            // with that code.
            if (responseCode == HttpStatusCode.OK.code) { // Successful upload
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } else {
                withContext(Dispatchers.Main) {
                    onError(responseCode)
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            connection?.disconnect()
            withContext(Dispatchers.Main) {
                onError(HttpStatusCode.INTERNAL_SERVER_ERROR.code) // 500 for error based on HTTP status codes
            }
        }
    }

    private fun calculateSHA1(file: File): String {
        // The file is hashed in 4096-byte chunks, so memory use does not grow with file size.
        val sha1Digest = MessageDigest.getInstance("SHA-1")
        val fis = FileInputStream(file)
        fis.use { inputStream ->
            val buffer = ByteArray(4096)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                sha1Digest.update(buffer, 0, bytesRead)
            }
        }
        val sha1Bytes = sha1Digest.digest()
        // Each byte becomes two lowercase hex digits, and a negative byte like -1 formats as "ff".
        // A 20-byte SHA-1 digest therefore yields a 40-character string.
        return sha1Bytes.joinToString("") { "%02x".format(it) }
    }
}
