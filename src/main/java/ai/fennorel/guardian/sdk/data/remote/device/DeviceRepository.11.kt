package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.PairingSession
import ai.fennorel.guardian.sdk.data.entity.PairingStatusResponse
import ai.fennorel.guardian.sdk.data.entity.request.PairingSessionRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.di.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {

    /**
     * Device API
     */
    fun createPairingSession(
        spaceId: String,
        pairingSessionRequest: PairingSessionRequest,
    ): Flow<DataState<PairingSession>> {
        // Nothing is sent until the flow is collected, and each collection sends a new request.
        // Any exception thrown inside this block, including HttpException, is caught below and
        // emitted as DataState.error, so collectors get errors as values.
        return flow {
            val httpClient = getHttpClient()
            // The spaceId goes out as the space_id query parameter. pathTemplate holds the
            // endpoint's enum name rather than its URL.
            val httpRequest = HttpRequest(
                httpMethod = HttpMethod.POST,
                url = Endpoints.Atlas.PAIRING_SESSION.endpoint,
                pathTemplate = Endpoints.Atlas.PAIRING_SESSION.name,
                body = pairingSessionRequest,
                queryParams = listOf("space_id" to spaceId)
            )
            val response: HttpResponse = httpClient.suspendExecuteRequest(httpRequest)
            val gson: Gson by inject()

            // Only codes in the success range reach parsing. Every other code ends in
            // HttpException.
            when (response.code) {
                in success -> {
                    if (response.body.isEmpty()) {
                        // Handle success without data if needed
                        emit(DataState.success(Unit as PairingSession))
                    } else {
                        when {
                            // Only bodies that look like a JSON object or array are parsed
                            Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body) -> {
                                val responseBody = gson.fromJson<PairingSession>(response.body, object : TypeToken<PairingSession>() {}.type) as PairingSession
                                emit(DataState.success(responseBody))
                            }
                            else -> {
                                // Handle success without JSON parsing if needed
                                emit(DataState.success(Unit as PairingSession))
                            }
                        }
                    }
                }
                else -> {
                    // This is thrown rather than emitted so that the catch operator turns it into
                    // DataState.error with the response attached.
                    throw HttpException(response)
                }
            }
        }.catch { emit(DataState.error(it)) }
    }

    fun getPairingSessionStatus(
        spaceId: String,
        sessionKey: String,
    ): Flow<DataState<PairingStatusResponse>> {
        // This works like createPairingSession: it is cold, sends one request per collection, and
        // reports failures as DataState.error.
        return flow {
            val httpClient = getHttpClient()
            // Both space_id and session_key are sent as query parameters and no body is sent.
            val httpRequest = HttpRequest(
                httpMethod = HttpMethod.GET,
                url = Endpoints.Atlas.PAIRING_SESSION_STATUS.endpoint,
                pathTemplate = Endpoints.Atlas.PAIRING_SESSION_STATUS.name,
                queryParams = listOf(
                    "space_id" to spaceId,
                    "session_key" to sessionKey
                )
            )
            val response: HttpResponse = httpClient.suspendExecuteRequest(httpRequest)
            val gson: Gson by inject()

            when (response.code) {
                in success -> {
                    if (response.body.isEmpty()) {
                        // Handle success without data if needed
                        emit(DataState.success(Unit as PairingStatusResponse))
                    } else {
                        when {
                            // Only bodies that look like a JSON object or array are parsed
                            Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$").matches(response.body) -> {
                                val responseBody = gson.fromJson<PairingStatusResponse>(response.body, object : TypeToken<PairingStatusResponse>() {}.type) as PairingStatusResponse
                                emit(DataState.success(responseBody))
                            }
                            else -> {
                                // Handle success without JSON parsing if needed
                                emit(DataState.success(Unit as PairingStatusResponse))
                            }
                        }
                    }
                }
                else -> {
                    // As above, the catch operator converts this into DataState.error.
                    throw HttpException(response)
                }
            }
        }.catch { emit(DataState.error(it)) }
    }

}
