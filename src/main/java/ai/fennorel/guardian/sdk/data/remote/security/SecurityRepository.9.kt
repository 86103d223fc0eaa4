package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrSecurityProfileRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.koin.java.KoinJavaComponent.inject

/*
 * This file is an excerpt of SecurityRepository. It holds the NVR security
 * calls that create a profile and arm the system, and it relies on these
 * members declared elsewhere in the class:
 *
 *   val httpClient: HttpClient
 */
class SecurityRepository {

    /**
     * Creates an NVR security profile for the specified space.
     *
     * @param spaceId The ID of the space to create the security profile for.
     * @param request The security profile configuration.
     */
    fun createNvrProfile(
        spaceId: String,
        request: NvrSecurityProfileRequest
    ): Flow<DataState<Unit>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.NVR_SECURITY_PROFILE.endpoint,
            name = Endpoints.Atlas.NVR_SECURITY_PROFILE.name,
            data = request,
            queryParams = listOf(
                "space_id" to spaceId
            )
        )

        val response = httpClient.suspendExecuteRequest(httpRequest)
        // The by inject delegate is lazy, so Gson is resolved only when the JSON branch reads it.
        val gson: Gson by inject(Gson::class.java)

        // A non-success code throws here, and the .catch below turns it into DataState.error
        // instead of failing the collector.
        if (response.code !in success) {
            throw HttpException(response)
        }

        // Any success code with an empty body counts as success.
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
            // Only bodies that look like a JSON object or array are deserialized
            val type = object : TypeToken<Unit>() {}.type
            // If fromJson returns null, the cast to Unit throws, and .catch reports it as an
            // error.
            val result = gson.fromJson<Unit?>(response.body, type) as Unit
            emit(DataState.success(result))
        } else {
            // Non-JSON text is ignored, and so is a multi-line JSON body, because "." in the regex
            // does not match line breaks.
            emit(DataState.success(Unit))
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * Arms the NVR system for the specified space.
     *
     * @param spaceId The ID of the space to arm.
     */
    fun armNvrSystem(spaceId: String): Flow<DataState<Unit>> = flow {
        // This call sends no body; the space goes only in the space_id query parameter.
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.NVR_SECURITY_ARM.endpoint,
            name = Endpoints.Atlas.NVR_SECURITY_ARM.name,
            queryParams = listOf(
                "space_id" to spaceId
            )
        )

        val response = httpClient.suspendExecuteRequest(httpRequest)
        val gson: Gson by inject(Gson::class.java)

        // Responses are handled the same way as in createNvrProfile.
        if (response.code !in success) {
            throw HttpException(response)
        }

        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
            // Only bodies that look like a JSON object or array are deserialized
            val type = object : TypeToken<Unit>() {}.type
            val result = gson.fromJson<Unit?>(response.body, type) as Unit
            emit(DataState.success(result))
        } else {
            emit(DataState.success(Unit))
        }
    }.catch { emit(DataState.error(it)) }

}
