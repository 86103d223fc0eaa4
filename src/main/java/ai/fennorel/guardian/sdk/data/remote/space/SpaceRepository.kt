/*
 * Wraps the REST calls for spaces, their invitations, their users and their feature settings in
 * cold Kotlin flows. Each method builds an HttpRequest from an Endpoints.Atlas entry, adding named
 * path values and an optional body or query filter. It sends the request through the injected
 * HttpClient's suspendExecuteRequest, parses the response into the return type and emits it as
 * DataState.success. Any exception thrown while sending or parsing is turned by catch into an
 * emitted DataState.error, so each collection ends with one value rather than a thrown failure.
 * Nothing is sent until the flow is collected, and collecting the same flow again sends the
 * request again.
 */
package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.Invitations
import ai.fennorel.guardian.sdk.data.entity.InvitedSpace
import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.data.entity.request.AcknowledgeInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.CreateSpaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SpaceInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFeaturesRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSpaceRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SpaceRepository {

    /**
     * This client is the only state the class holds and is shared by every call; it comes from the
     * inject delegate rather than the constructor.
     */
    private val httpClient: HttpClient by inject()

    fun getSpaces(): Flow<DataState<List<Space>>> = flow {
        // The SPACES endpoint serves both listing here and creation in createSpace; only the HTTP
        // method tells the two apart.
        val response = httpClient.suspendExecuteRequest(HttpRequest(method = HttpMethod.GET, Endpoints.Atlas.SPACES.endpoint, name = Endpoints.Atlas.SPACES.name))
        response.parse<List<Space>>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * The request object is passed positionally after name, so it fills HttpRequest's fourth
     * parameter; the server's reply is parsed back into the created Space.
     */
    fun createSpace(request: CreateSpaceRequest): Flow<DataState<Space>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                Endpoints.Atlas.SPACES.endpoint,
                name = Endpoints.Atlas.SPACES.name,
                request
            )
        )
        response.parse<Space>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun createInvite(
        spaceId: String,
        request: SpaceInviteRequest
    ): Flow<DataState<Unit>> = flow {
        // Path values are given as name-to-value pairs, for example "space_id" to spaceId, and are
        // carried with the endpoint.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.POST,
            endpoint = Endpoints.Atlas.SPACE_INVITATION_CREATE.endpoint,
            name = Endpoints.Atlas.SPACE_INVITATION_CREATE.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId
            )
        ))
        // parse<Unit> discards any response content, so success only signals that sending and
        // parsing threw nothing.
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun getInvites(): Flow<DataState<List<Invitations>>> = flow {
        // No path values are passed, so this lists the invitations without naming a space.
        val response = httpClient.suspendExecuteRequest(HttpRequest(HttpMethod.GET, endpoint = Endpoints.Atlas.SPACE_INVITATIONS.endpoint, name = Endpoints.Atlas.SPACE_INVITATIONS.name) )
        response.parse<List<Invitations>>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun updateInvite(
        spaceId: String,
        invitationId: String,
        request: SpaceInviteRequest
    ): Flow<DataState<Unit>> = flow {
        // Both space_id and invitation_id are needed to address a single invitation.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.SPACE_MODIFY_INVITATION.endpoint,
            name = Endpoints.Atlas.SPACE_MODIFY_INVITATION.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId,
                "invitation_id" to invitationId
            )
        ))
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }


    fun deleteInvite(
        spaceId: String,
        invitationId: String
    ): Flow<DataState<Unit>> = flow {
        // This uses the same endpoint and path values as updateInvite, but with DELETE and no
        // body.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.DELETE,
            endpoint = Endpoints.Atlas.SPACE_MODIFY_INVITATION.endpoint,
            name = Endpoints.Atlas.SPACE_MODIFY_INVITATION.name,
            paths = listOf(
                "space_id" to spaceId,
                "invitation_id" to invitationId
            )
        ))
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun acknowledgeInvite(
        invitationId: String,
        request: AcknowledgeInviteRequest
    ): Flow<DataState<Unit>> = flow {
        // Only invitation_id is supplied here, unlike updateInvite and deleteInvite, which also
        // require the space id.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.SPACE_ACKNOWLEDGE_INVITATION.endpoint,
            name = Endpoints.Atlas.SPACE_ACKNOWLEDGE_INVITATION.name,
            body = request,
            paths = listOf(
                "invitation_id" to invitationId
            )
        ))
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun getUsers(spaceId: String): Flow<DataState<List<InvitedSpace>>> = flow {
        // The users of a space are parsed as a list of InvitedSpace entries.
        val response = httpClient.suspendExecuteRequest(HttpRequest(method = HttpMethod.GET, endpoint = Endpoints.Atlas.SPACE_USERS.endpoint, name = Endpoints.Atlas.SPACE_USERS.name, paths = listOf(
            "space_id" to spaceId
        )))
        response.parse<List<InvitedSpace>>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun updateUser(
        spaceId: String,
        spaceUserId: String,
        request: SpaceInviteRequest
    ): Flow<DataState<Unit>> = flow {
        // The change for an existing space user is sent as a SpaceInviteRequest body, the same
        // type used to create and update invitations.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.SPACE_USER.endpoint,
            name = Endpoints.Atlas.SPACE_USER.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId,
                "space_user_id" to spaceUserId
            )
        ))
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun deleteSpaceUser(spaceId: String, spaceUserId: String, type: String): Flow<DataState<Unit>> = flow {
        // This shares the SPACE_USER endpoint with updateUser, but deletes instead of patching and
        // adds a filter on type.
        val response = httpClient.suspendExecuteRequest(HttpRequest(HttpMethod.DELETE,
            endpoint = Endpoints.Atlas.SPACE_USER.endpoint, name = Endpoints.Atlas.SPACE_USER.name,
            paths = listOf(
                "space_id" to spaceId,
                "space_user_id" to spaceUserId
                ),
                queries = listOf(
                    Triple("type",Operand.EQ,type),
                )
            )
        )
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun updateSpace(spaceId: String, updateSpaceRequest: UpdateSpaceRequest): Flow<DataState<Space>> = flow {
        // This PATCH is the only one here whose reply is parsed into a full Space rather than
        // Unit, so callers receive the updated space.
        val response = httpClient.suspendExecuteRequest(HttpRequest(
            HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.SPACE.endpoint,
            name = Endpoints.Atlas.SPACE.name,
            body = updateSpaceRequest,
            paths = listOf(
                "space_id" to spaceId,
            )
        ))
        response.parse<Space>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

    fun updateFeatures(spaceId: String, request: UpdateFeaturesRequest): Flow<DataState<Unit>> = flow {
        // Feature changes use their own UPDATE_FEATURES endpoint instead of the SPACE endpoint
        // used by updateSpace, though both are keyed by space_id.
        val response = httpClient.suspendExecuteRequest(HttpRequest(HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.UPDATE_FEATURES.endpoint,
            name = Endpoints.Atlas.UPDATE_FEATURES.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId
            )
        ))
        response.parse<Unit>().let {
            emit(DataState.success(it))
        }
    }.catch { emit(DataState.error(it)) }

}
