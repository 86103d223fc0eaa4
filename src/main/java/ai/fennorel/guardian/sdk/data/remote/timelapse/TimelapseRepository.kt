/*
 * Wraps four timelapse HTTP calls as cold flows. Each one builds an HttpRequest, runs it through
 * one shared HttpClient, parses the reply into the response type and emits it wrapped in
 * DataState.success. An exception thrown while building, sending or parsing is turned into an
 * emitted DataState.error, so collectors get a value instead of an exception. Nothing is sent
 * until a flow is collected, and every new collection sends the request again.
 */
package ai.fennorel.guardian.sdk.data.remote.timelapse

import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.TimelapseSettings
import ai.fennorel.guardian.sdk.data.entity.request.DeleteTimelapseRequest
import ai.fennorel.guardian.sdk.data.entity.response.DeleteTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.DeletedTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.TimelapseResponse
import ai.fennorel.guardian.sdk.data.enums.Direction
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.OrderBy
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class TimelapseRepository {

    /**
     * This is looked up from InjectorImpl by the HttpClient class name the first time a flow is
     * collected, not when the repository is constructed.
     */
    private val httpClient: HttpClient by lazy {
        InjectorImpl.get(HttpClient::class.java.name)
    }

    fun getTimelapse(spaceId: String, from: Long, to: Long): Flow<DataState<TimelapseResponse>> =
        flow {
            // Both conditions filter the same "date" field, so the range includes both ends. For
            // example, from=100 and to=200 send date GTE "100" and date LTE "200".
            val queries = mutableListOf(
                Triple("date", Operand.GTE, from.toString()),
                Triple("date", Operand.LTE, to.toString())
            )
            // Results are ordered by date with the newest first. The space id fills the "space_id"
            // path parameter of the endpoint.
            val request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.TIMELAPSE.endpoint,
                name = Endpoints.Apollo.TIMELAPSE.name,
                paths = listOf("space_id" to spaceId),
                queries = queries,
                supportsOData = true,
                orderBy = listOf(OrderBy("date", Direction.DESC))
            )
            // The apply block makes the response the receiver of parse. The success value is
            // emitted only if the request returned without throwing.
            httpClient.suspendExecuteRequest(request).apply {
                emit(DataState.success(parse<TimelapseResponse>()))
            }
        }.catch {
            // Each of the four flows ends in the same way.
            emit(DataState.error(it))
        }

    /**
     * Uses the same endpoint as getTimelapse but with DELETE, and the request object is sent as
     * the body instead of date filters.
     */
    fun deleteTimelapse(spaceId: String, deleteTimelapseRequest: DeleteTimelapseRequest): Flow<DataState<DeleteTimelapseResponse>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.DELETE,
            endpoint = Endpoints.Apollo.TIMELAPSE.endpoint,
            name = Endpoints.Apollo.TIMELAPSE.name,
            body = deleteTimelapseRequest,
            paths = listOf("space_id" to spaceId)
        )
        httpClient.suspendExecuteRequest(httpRequest).apply {
            emit(DataState.success(parse<DeleteTimelapseResponse>()))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * Sends no query filters or ordering, so the result depends only on the space id.
     */
    fun getUserDeletedTimelapse(spaceId: String): Flow<DataState<DeletedTimelapseResponse>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Apollo.USER_DELETED_TIMELAPSE.endpoint,
            name = Endpoints.Apollo.USER_DELETED_TIMELAPSE.name,
            paths = listOf("space_id" to spaceId)
        )
        httpClient.suspendExecuteRequest(httpRequest).apply {
            emit(DataState.success(parse<DeletedTimelapseResponse>()))
        }
    }.catch {
        emit(DataState.error(it))
    }

    /**
     * This call goes to the Atlas endpoint group rather than Apollo, and the reply is parsed as a
     * CloudSetting.
     */
    fun updateTimelapseSetting(spaceId: String, deviceId: String, request: TimelapseSettings): Flow<DataState<CloudSetting>> = flow {
        // Both the space id and the device id fill path parameters, named "space_id" and
        // "device_id".
        val paths = listOf("space_id" to spaceId, "device_id" to deviceId)
        val httpRequest =
            HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.UPDATE_TIMELAPSE_SETTINGS.endpoint,
                name = Endpoints.Atlas.UPDATE_TIMELAPSE_SETTINGS.name,
                body = request,
                paths = paths
            )
        httpClient.suspendExecuteRequest(httpRequest).apply {
            emit(DataState.success(parse<CloudSetting>()))
        }
    }.catch {
        emit(DataState.error(it))
    }
}
