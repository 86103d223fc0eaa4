package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fetches one page of at most 100 logs, newest first, created strictly between from and to. skip
 * is the offset, so skip 200 returns the third page.
 */
internal suspend fun FlowCollector<DataState<SecurityLogResponse>>.emitSecurityLogs(
    from: Long,
    to: Long,
    skip: Long,
    repository: SecurityRepository,
    spaceId: String
) {
    // Both bounds are exclusive, so a log created exactly at from or to is never returned.
    val queryMap = mutableListOf(
        Triple(first = "created_at", second = Operand.GT, third = "$from"),
        Triple(first = "created_at", second = Operand.LT, third = "$to"),
        Triple(first = "limit", second = Operand.EQ, third = "100"),
        Triple(first = "sort", second = Operand.EQ, third = "-created_at")
    ).also {
        it.add(Triple("skip", Operand.EQ, "$skip"))
    }

    val response = repository.httpClient.suspendExecuteRequest(
        HttpRequest(
            method = HttpMethod.GET,
            url = Endpoints.Apollo.SECURITY_OPERATIONS.endpoint,
            endpointName = Endpoints.Apollo.SECURITY_OPERATIONS.name,
            headers = listOf(Pair("space_id", spaceId)),
            params = queryMap
        )
    )

    // Throws HttpException on a non-success code, otherwise emits the parsed body
    response.parse<SecurityLogResponse> {
        emit(DataState.success(it))
    }
}
