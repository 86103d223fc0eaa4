package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import ai.fennorel.guardian.sdk.data.entity.TimeZone
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each call returns a cold flow, so the request runs only when collected and is sent again on
 * every collection.
 */
class SecurityRepository {

    fun getTimeZone(
        spaceId: String, latitude: String, longitude: String, timeStamp: String
    ): Flow<DataState<TimeZone>> = flow {
        // Coordinates and timestamp are equality filters in the where clause; the space id is a
        // plain query parameter.
        val httpRequest = HttpRequest(
            httpMethod = HttpMethod.GET,
            endpoint = Endpoints.Atlas.TIME_ZONES.endpoint,
            endpointName = Endpoints.Atlas.TIME_ZONES.name,
            queryParams = listOf(
                "space_id" to spaceId
            ),
            whereClause = listOf(
                Triple("latitude", Operand.EQ, latitude),
                Triple(
                    "longitude", Operand.EQ, longitude
                ),
                Triple("timestamp", Operand.EQ, timeStamp),
            )
        )
        // Throws HttpException on a non-success status code, otherwise emits the parsed body.
        getHttpClient().suspendExecuteRequest(httpRequest).parse<TimeZone> {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun updatePhoneNumber(spaceId: String, request: SecurityPhoneNumber): Flow<DataState<Unit>> =
        flow {
            val httpRequest = HttpRequest(
                httpMethod = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.RESPONDING_PHONE.endpoint,
                endpointName = Endpoints.Atlas.RESPONDING_PHONE.name,
                requestBody = request,
                queryParams = listOf("space_id" to spaceId)
            )
            // Parsed as Unit, so success carries no body data.
            getHttpClient().suspendExecuteRequest(httpRequest).parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { emit(DataState.error(it)) }

}
