/*
 * Declares callback-based subscription and plan operations, which are keyed in three different
 * ways. getSubscriptions, getTrialStatus, activateSubscriptionPreview and getSubscriptionsOverdue
 * take a spaceId. updateDevicesInSubscription and cancelSubscription take a subscriptionId, and
 * getProducts takes a country with no space at all. Results arrive only through onSuccess and
 * onError.
 */
package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Plan
import ai.fennorel.guardian.sdk.data.entity.Subscription
import ai.fennorel.guardian.sdk.data.entity.SubscriptionOverdue
import ai.fennorel.guardian.sdk.data.entity.request.BindDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SubscriptionPreviewRequest
import ai.fennorel.guardian.sdk.data.entity.response.BindDeviceResponse
import ai.fennorel.guardian.sdk.data.entity.response.TrialResponse

interface SubscriptionService {

    fun getSubscriptions(
        spaceId: String,
        onSuccess: (List<Subscription>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * deviceIds is typed BindDeviceRequest, not a collection. Success yields a BindDeviceResponse
     * rather than Unit.
     */
    fun updateDevicesInSubscription(
        subscriptionId: String,
        deviceIds: BindDeviceRequest,
        onSuccess: (BindDeviceResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * The trial status is looked up by the pair of spaceId and productId.
     */
    fun getTrialStatus(
        spaceId: String,
        productId: String,
        onSuccess: (TrialResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun cancelSubscription(
        subscriptionId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun activateSubscriptionPreview(
        spaceId: String,
        subscriptionPreviewRequest: SubscriptionPreviewRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * productIds is a single String. How several ids are combined in it is not fixed by this
     * signature.
     */
    fun getProducts(
        country: String,
        productIds: String,
        onSuccess: (List<Plan>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getSubscriptionsOverdue(
        spaceId: String,
        onSuccess: (List<SubscriptionOverdue>) -> Unit,
        onError: (ApiError) -> Unit
    )
}
