package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.di.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {

    /**
     * Resolved lazily on first use, not when the repository is built.
     */
    private val httpClient: HttpClient by inject()

    fun createProfile(
        spaceId: String,
        request: SecurityProfileRequest
    ): Flow<DataState<Unit>>  = flow {
        // Resolved inside the flow builder, so this happens on each collection.
        val gson: Gson by inject()

        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                path = Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                endpointName = Endpoints.Atlas.SECURITY_PROFILE.name,
                body = request,
                queryParams = listOf("space_id" to spaceId)
            )
        )
        // Non-success codes throw instead of emitting, so they reach the catch below.
        if (response.code !in success)
            throw HttpException(response)

        // A successful response with an empty body still counts as success, and nothing is parsed.
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else {
            // Only bodies that look like a JSON object or array are parsed
            if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
                // Bodies with line breaks never get here, because "." in the pattern stops at
                // them. They take the else branch.
                val type = object : TypeToken<Unit>() {}.type
                val obj: Unit = gson.fromJson(response.body, type)
                emit(DataState.success(obj))
            } else {
                emit(DataState.success(Unit))
            }
        }
    }.catch {
        // Request failures, HttpException from the status check and Gson parse errors all end up
        // here.
        createProfileError(it)
    }

    fun getProfile(
            spaceId: String
    ): Flow<DataState<SecurityProfileResponse>>  = flow {
        val gson: Gson by inject()

        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                path = Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                endpointName = Endpoints.Atlas.SECURITY_PROFILE.name,
                queryParams = listOf("space_id" to spaceId)
            )
        )

        // Same status rule as createProfile: failures go to the catch.
        if (response.code !in success)
            throw HttpException(response)

        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as SecurityProfileResponse))
        } else {
            // Only bodies that look like a JSON object or array are parsed
            if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
                val type = object : TypeToken<SecurityProfileResponse>() {}.type
                val obj: SecurityProfileResponse = gson.fromJson(response.body, type)
                emit(DataState.success(obj))
            } else {
                emit(DataState.success(Unit as SecurityProfileResponse))
            }
        }
    }.catch {
        getProfileError(it)
    }

}
