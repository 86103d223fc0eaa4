/*
 * Exposes the subscription operations as fire-and-forget calls that report back through success
 * and error callbacks. Each public method starts a coroutine in one shared background scope and
 * asks the repository for a flow. It takes only the first emitted result and hands that result's
 * data and error to the caller's callbacks. The repository and the scope are both created lazily
 * on first use and then reused by every call.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Plan
import ai.fennorel.guardian.sdk.data.entity.Subscription
import ai.fennorel.guardian.sdk.data.entity.SubscriptionOverdue
import ai.fennorel.guardian.sdk.data.entity.request.BindDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SubscriptionPreviewRequest
import ai.fennorel.guardian.sdk.data.entity.response.BindDeviceResponse
import ai.fennorel.guardian.sdk.data.entity.response.TrialResponse
import ai.fennorel.guardian.sdk.data.remote.subscription.SubscriptionRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.SubscriptionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class SubscriptionServiceImpl: SubscriptionService {

    // Resolved from the injector by the repository's class name
    private val repository: SubscriptionRepository by lazy {
        // Because of the lazy delegate, this lookup runs the first time a launched coroutine
        // touches repository, so on an IO thread rather than at construction. The instance it
        // returns is kept for all later calls.
        InjectorImpl.get(name = SubscriptionRepository::class.java.name)
    }

    /**
     * The SupervisorJob keeps one failed request from cancelling the scope, so later requests can
     * still launch in it.
     */
    private val scope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun getSubscriptions(
        spaceId: String,
        onSuccess: (List<Subscription>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The method returns at once, and the callbacks are later invoked on an IO worker thread
        // rather than on the caller's thread.
        scope.launch(Dispatchers.IO) {
            // firstOrNull collects a single emission and then stops collecting. If the flow
            // completes without emitting, the let block is skipped and neither callback is called.
            repository.getSubscriptions(spaceId).firstOrNull()?.let {
                // The data and error checks are independent, so a result carrying both calls
                // onSuccess and then onError, and a result with neither calls nothing.
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun updateDevicesInSubscription(
        subscriptionId: String,
        deviceIds: BindDeviceRequest,
        onSuccess: (BindDeviceResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            repository.updateDevicesInSubscription(subscriptionId, deviceIds).firstOrNull()?.let {
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun getTrialStatus(
        spaceId: String,
        productId: String,
        onSuccess: (TrialResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            repository.getTrialStatus(spaceId, productId).firstOrNull()?.let {
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun cancelSubscription(
        subscriptionId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            repository.cancelSubscription(subscriptionId).firstOrNull()?.let {
                // Here the success payload is Unit, so onSuccess only signals completion whenever
                // data is non-null.
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun activateSubscriptionPreview(
        spaceId: String,
        subscriptionPreviewRequest: SubscriptionPreviewRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            repository.activateSubscriptionPreview(spaceId, subscriptionPreviewRequest).firstOrNull()?.let {
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun getProducts(
        country: String,
        productIds: String,
        onSuccess: (List<Plan>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // country and productIds are passed to the repository as given, with no check that
            // they are non-empty.
            repository.getProducts(country, productIds).firstOrNull()?.let {
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

    override fun getSubscriptionsOverdue(
        spaceId: String,
        onSuccess: (List<SubscriptionOverdue>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            repository.getSubscriptionsOverdue(spaceId).firstOrNull()?.let {
                // This follows the same first-emission pattern as the other methods, so the same
                // callback rules apply.
                it.data?.let { data -> onSuccess(data) }
                it.error?.let { error -> onError(error) }
            }
        }
    }

}
