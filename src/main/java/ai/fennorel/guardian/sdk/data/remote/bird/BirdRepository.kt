package ai.fennorel.guardian.sdk.data.remote.bird

import ai.fennorel.guardian.sdk.data.entity.BirdInfo
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

internal class BirdRepository {
    private val httpClient: HttpClient by inject()

    fun getBirdInfo(spaceId: String, birdId: String): Flow<DataState<BirdInfo>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Feather.BIRDS.endpoint,
                name = Endpoints.Feather.BIRDS.name,
                paths = listOf(
                    "space_id" to spaceId,
                    "bird_id" to birdId,
                ),
            ),
        )
        response.parse<BirdInfo> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }
}
