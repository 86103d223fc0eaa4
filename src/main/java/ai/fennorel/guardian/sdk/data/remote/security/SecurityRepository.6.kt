package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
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

/**
 * Repository for security functionality.
 */
class SecurityRepository {

    /**
     * Sends a help request for the specified space.
     *
     * @param spaceId The space identifier.
     * @return A flow emitting DataState with Unit on success or error on failure.
     */
    fun sendHelp(spaceId: String): Flow<DataState<Unit>> = flow {
        val request = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Apollo.SECURITY_SEND_HELP.endpoint,
            apolloOperationName = Endpoints.Apollo.SECURITY_SEND_HELP.name,
            queryParams = listOf("space_id" to spaceId)
        )
        // Any failure thrown by the call itself, other than HttpException, is reported as
        // UnexpectedError wrapped in a new Exception.
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()
        // Non-2xx codes throw before the body is read, so the catch below reports them as
        // NetworkFailed instead of parsing an error payload.
        if (response.code !in success) throw HttpException(response)
        val body = response.body
        when {
            body.isEmpty() -> emit(DataState.success(Unit))
            // Only a body that starts with { or [ and ends with } or ], ignoring outer whitespace,
            // goes to Gson. Because . does not match line breaks here, a body spanning several
            // lines falls through to the else branch.
            body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")) -> {
                // A null from Gson becomes a NullPointerException here, so it surfaces as
                // UnexpectedError rather than as a null success.
                val domain = gson.fromJson<Unit>(body, object : TypeToken<Unit>() {}.type)
                    ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Unit")
                emit(DataState.success(domain))
            }
            else -> emit(DataState.success(Unit))
        }
    }.catch { throwable ->
        val exception = when (throwable) {
            is HttpException -> MappedException(
                error = PreviewError.TechnicalError.NetworkFailed(throwable)
            )
            else -> MappedException(error = PreviewError.TechnicalError.UnexpectedError(Exception(throwable)))
        }
        // This catch sees only failures from upstream in this flow. It emits a single error state
        // and the flow then completes. Errors thrown by the collector are not caught here.
        emit(DataState.error(exception = exception))
    }

    /**
     * Fetches the live security alarm state for the specified space.
     *
     * @param spaceId The space identifier.
     * @return A flow emitting DataState with SecurityLiveAlarmResponse on success or error on failure.
     */
    fun getLiveAlarm(spaceId: String): Flow<DataState<SecurityLiveAlarmResponse>> = flow {
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Apollo.SECURITY_LIVE_ALARM.endpoint,
            apolloOperationName = Endpoints.Apollo.SECURITY_LIVE_ALARM.name,
            queryParams = listOf("space_id" to spaceId)
        )
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()
        if (response.code !in success) throw HttpException(response)
        val body = response.body
        when {
            // A body that is not JSON is treated as Unit, which is not a SecurityLiveAlarmResponse
            body.isEmpty() -> emit(DataState.success(Unit as SecurityLiveAlarmResponse))
            body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")) -> {
                // A null parse result is turned into an exception and reported as UnexpectedError.
                val domain = gson.fromJson<SecurityLiveAlarmResponse>(
                    body,
                    object : TypeToken<SecurityLiveAlarmResponse>() {}.type
                ) ?: throw NullPointerException(
                    "null cannot be cast to non-null type ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse"
                )
                emit(DataState.success(domain))
            }
            else -> emit(DataState.success(Unit as SecurityLiveAlarmResponse))
        }
    }.catch { throwable ->
        val exception = when (throwable) {
            is HttpException -> MappedException(
                error = PreviewError.TechnicalError.NetworkFailed(throwable)
            )
            else -> MappedException(error = PreviewError.TechnicalError.UnexpectedError(Exception(throwable)))
        }
        emit(DataState.error(exception = exception))
    }

    /**
     * Fetches security logs for a space within the given time range.
     *
     * @param spaceId The space identifier.
     * @param from Start of the time range.
     * @param to End of the time range.
     * @param skip Number of records to skip.
     * @return Flow emitting DataState containing the page or error.
     */
    fun getLogs(
        spaceId: String,
        from: Long,
        to: Long,
        skip: Long
    ): Flow<DataState<SecurityLogResponse>> = flow {
        // Every value is sent as a decimal string. For example, from = 1000, to = 2000 and skip =
        // 20 send "1000", "2000" and "20". No check is made that from is at most to.
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Apollo.SECURITY_LIST[0].endpoint,
            apolloOperationName = Endpoints.Apollo.SECURITY_LIST[0].name,
            queryParams = listOf(
                "space_id" to spaceId,
                "from" to from.toString(),
                "to" to to.toString(),
                "skip" to skip.toString()
            )
        )
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()
        if (response.code !in success) throw HttpException(response)
        val body = response.body
        when {
            body.isEmpty() -> emit(DataState.success(Unit as SecurityLogResponse))
            body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")) -> {
                // The explicit type keeps the elvis throw on the non-null path, so a null parse
                // result never reaches emit.
                val domain: SecurityLogResponse =
                    gson.fromJson(body, object : TypeToken<SecurityLogResponse>() {}.type)
                        ?: throw NullPointerException(
                            "null cannot be cast to non-null type ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse"
                        )
                emit(DataState.success(domain))
            }
            else -> emit(DataState.success(Unit as SecurityLogResponse))
        }
    }.catch { throwable ->
        val exception = when (throwable) {
            is HttpException -> MappedException(
                error = PreviewError.TechnicalError.NetworkFailed(throwable)
            )
            else -> MappedException(error = PreviewError.TechnicalError.UnexpectedError(Exception(throwable)))
        }
        emit(DataState.error(exception = exception))
    }
}
