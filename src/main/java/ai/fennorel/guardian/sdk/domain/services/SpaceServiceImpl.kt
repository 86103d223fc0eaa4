/*
 * Adapts a flow-returning space repository to callback-style calls for spaces, invitations, space
 * users and features. Each method starts a coroutine in one shared IO scope, waits for the
 * repository flow's first emission, then passes its data to onSuccess and its error to onError.
 * Calls return at once without waiting for the result, and callbacks arrive on a background
 * thread. Apart from the lazily built repository and scope, nothing is kept between calls.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Invitations
import ai.fennorel.guardian.sdk.data.entity.InvitedSpace
import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.data.entity.request.AcknowledgeInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.CreateSpaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SpaceInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFeaturesRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSpaceRequest
import ai.fennorel.guardian.sdk.data.remote.space.SpaceRepository
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.SpaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class SpaceServiceImpl : SpaceService {
    /**
     * Resolved from the injector by the repository's class name on first use, so a SpaceRepository
     * must be registered under that key before any method here runs. Resolution then happens once
     * per instance.
     */
    private val spaceRepository: SpaceRepository by lazy { InjectorImpl.get(SpaceRepository::class.java.name) }
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later calls can still
     * launch. Nothing here cancels the scope, so requests are not tied to any caller's lifecycle.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    override fun getSpaces(
        onSuccess: (List<Space>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Returns immediately. onSuccess or onError is invoked later from an IO worker thread, so
        // callers that touch thread-bound state must switch threads themselves.
        scope.launch(Dispatchers.IO) {
            // firstOrNull suspends until the first emission and then stops collecting. If the flow
            // completes without emitting, it yields null and neither callback runs.
            val response = spaceRepository.getSpaces().firstOrNull()
            // Data and error are checked independently, data first. A response with both fields
            // null produces no callback.
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun createSpace(
        request: CreateSpaceRequest,
        onSuccess: (Space) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.createSpace(request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    /**
     * onSuccess takes Unit but still needs a non-null data value, so success is reported only when
     * the repository emits Unit as data.
     */
    override fun createInvite(
        spaceId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.createInvite(spaceId, request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun getInvites(
        onSuccess: (List<Invitations>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.getInvites().firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun updateInvite(
        spaceId: String,
        invitationId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.updateInvite(spaceId, invitationId, request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun deleteInvite(
        spaceId: String,
        invitationId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.deleteInvite(spaceId, invitationId).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun acknowledgeInvite(
        invitationId: String,
        request: AcknowledgeInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.acknowledgeInvite(invitationId, request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun getUsers(
        spaceId: String,
        onSuccess: (List<InvitedSpace>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.getUsers(spaceId).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun updateUser(
        spaceId: String,
        spaceUserId: String,
        request: SpaceInviteRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val response = spaceRepository.updateUser(spaceId, spaceUserId, request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun deleteUser(
        spaceId: String,
        spaceUserId: String,
        type: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // type is forwarded as given, with no check here.
            val response = spaceRepository.deleteSpaceUser(spaceId, spaceUserId, type).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun updateSpace(
        spaceId: String,
        updateSpaceRequest: UpdateSpaceRequest,
        onSuccess: (Space) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // Unlike the Unit-returning operations, success here delivers the Space emitted as
            // data.
            val response = spaceRepository.updateSpace(spaceId, updateSpaceRequest).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun updateFeatures(
        spaceId: String,
        request: UpdateFeaturesRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // As in the other methods, only the first emission decides the outcome, and any later
            // emissions from the flow are ignored.
            val response = spaceRepository.updateFeatures(spaceId, request).firstOrNull()
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }
}
