package ai.fennorel.guardian.sdk.data.remote.device

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterAttributeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

// This part of DeviceRepository holds the cluster update requests, which send a
// PATCH, parse the reply into a Cluster and emit the result as a flow of DataState.
// Members used here, declared in other parts:
//   private fun getHttpClient(): HttpClient
class DeviceRepository {

    /**
     * Cold flow: the PATCH is sent only when the flow is collected, and sent again on each new
     * collection. A failure reaches the collector as an error state, not as a thrown exception.
     */
    fun updateCluster(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        request: UpdateClusterRequest
    ): Flow<DataState<Cluster>> = flow {
        val client = getHttpClient()
        val endpoint = Endpoints.Atlas.UPDATE_CLUSTER

        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = endpoint.endpoint,
            endpointName = endpoint.name,
            body = request,
            pathParams = listOf(
                "space_id" to spaceId,
                "device_id" to deviceId,
                "cluster_id" to clusterId
            )
        )

        // Throws HttpException on a non-success status, otherwise parses the body
        client.suspendExecuteRequest(httpRequest).parse<Cluster> {
            emit(DataState.success(it))
        }
    }.catch {
        // Only upstream failures from the request, parsing or emit become an error state; an
        // exception thrown by the collector itself is rethrown rather than caught here.
        emit(DataState.error(it))
    }

    /**
     * Same flow as updateCluster with attribute_id added to the path, and the reply is still
     * parsed as a whole Cluster.
     */
    fun updateClusterAttribute(
        spaceId: String,
        deviceId: String,
        clusterId: String,
        attributeId: String,
        request: UpdateClusterAttributeRequest
    ): Flow<DataState<Cluster>> = flow {
        val client = getHttpClient()
        val endpoint = Endpoints.Atlas.UPDATE_CLUSTER_ATTRIBUTE

        val httpRequest = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = endpoint.endpoint,
            endpointName = endpoint.name,
            body = request,
            pathParams = listOf(
                "space_id" to spaceId,
                "device_id" to deviceId,
                "cluster_id" to clusterId,
                "attribute_id" to attributeId
            )
        )

        // Throws HttpException on a non-success status, otherwise parses the body
        client.suspendExecuteRequest(httpRequest).parse<Cluster> {
            emit(DataState.success(it))
        }
    }.catch {
        emit(DataState.error(it))
    }
}
