package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class DeviceRepository {
    /**
     * Cold flow: the POST is sent only when collected, and again on every collection. Failures
     * from the request or parse are emitted as DataState.error rather than thrown; exceptions from
     * the collector itself are not caught.
     */
    fun ptzReset(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        getHttpClient().suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.PTZ_RESET.endpoint,
                endpointKey = Endpoints.Atlas.PTZ_RESET.name,
                params = listOf(Pair("space_id", spaceId), Pair("device_id", deviceId)),
            )
        ).parse<Unit> { emit(DataState.success(it)) }
    }.catch { cause -> emit(DataState.error(cause)) }

    /**
     * Same contract as ptzReset; only the endpoint differs.
     */
    fun ptzStop(spaceId: String, deviceId: String): Flow<DataState<Unit>> = flow {
        getHttpClient().suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.PTZ_STOP.endpoint,
                endpointKey = Endpoints.Atlas.PTZ_STOP.name,
                params = listOf(Pair("space_id", spaceId), Pair("device_id", deviceId)),
            )
        ).parse<Unit> { emit(DataState.success(it)) }
    }.catch { cause -> emit(DataState.error(cause)) }

}
