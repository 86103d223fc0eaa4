/*
 * Declares callback-based operations for spaces, their invitations and their users. Most calls
 * take a spaceId, but getSpaces, getInvites and acknowledgeInvite take none. Results arrive only
 * through onSuccess and onError. Successes with no payload use (Unit) -> Unit.
 */
package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Invitations
import ai.fennorel.guardian.sdk.data.entity.InvitedSpace
import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.data.entity.request.AcknowledgeInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.CreateSpaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SpaceInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFeaturesRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSpaceRequest

interface SpaceService {

    fun getSpaces(
        onSuccess: (List<Space>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun createSpace(
        request: CreateSpaceRequest,
        onSuccess: (Space) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * createInvite, updateInvite and updateUser all take the same SpaceInviteRequest, so a change
     * to that type affects all three calls.
     */
    fun createInvite(
        spaceId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getInvites(
        onSuccess: (List<Invitations>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateInvite(
        spaceId: String,
        invitationId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun deleteInvite(
        spaceId: String,
        invitationId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * An invitation is acknowledged by its invitationId alone, without a spaceId.
     */
    fun acknowledgeInvite(
        invitationId: String,
        request: AcknowledgeInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getUsers(
        spaceId: String,
        onSuccess: (List<InvitedSpace>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateUser(
        spaceId: String,
        spaceUserId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Besides spaceUserId, deletion takes a free-form type String. The accepted values for it are
     * not defined by this interface.
     */
    fun deleteUser(
        spaceId: String,
        spaceUserId: String,
        type: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * createSpace and updateSpace both hand back a Space, while updateFeatures reports only Unit.
     */
    fun updateSpace(
        spaceId: String,
        updateSpaceRequest: UpdateSpaceRequest,
        onSuccess: (Space) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateFeatures(
        spaceId: String,
        request: UpdateFeaturesRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )
}
