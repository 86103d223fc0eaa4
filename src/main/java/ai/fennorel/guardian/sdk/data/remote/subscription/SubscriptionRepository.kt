/*
 * Wraps subscription, trial, product and overdue HTTP calls as cold Flows of DataState. Each
 * method builds an HttpRequest for an Atlas or Piggybank endpoint, sends it through the injected
 * HttpClient's suspending call, and lets parse decode the body and emit one success value. Any
 * exception thrown while sending or parsing reaches the trailing catch and is emitted as
 * DataState.error, so a collector sees one success or one error and the flow then completes. The
 * only state the methods share is the HttpClient.
 */
package ai.fennorel.guardian.sdk.data.remote.subscription

import ai.fennorel.guardian.sdk.data.entity.Plan
import ai.fennorel.guardian.sdk.data.entity.Subscription
import ai.fennorel.guardian.sdk.data.entity.SubscriptionOverdue
import ai.fennorel.guardian.sdk.data.entity.request.BindDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SubscriptionPreviewRequest
import ai.fennorel.guardian.sdk.data.entity.response.BindDeviceResponse
import ai.fennorel.guardian.sdk.data.entity.response.TrialResponse
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

internal class SubscriptionRepository {
    /**
     * Obtained through the SDK's inject delegate rather than a constructor, so the repository can
     * be built with no arguments.
     */
    private val httpClient: HttpClient by inject()

    /**
     * Because the flow is cold, no request goes out until it is collected, and each new collection
     * sends the request again.
     */
    fun getSubscriptions(spaceId: String): Flow<DataState<List<Subscription>>> = flow {
        // The space filter goes in queries as a (name, operand, value) triple with Operand.EQ, not
        // in paths.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.SUBSCRIPTIONS.endpoint,
                name = Endpoints.Atlas.SUBSCRIPTIONS.name,
                queries = listOf(
                    Triple("space_id", Operand.EQ, spaceId),
                ),
            ),
        )
        // parse throws HttpException for non-success codes
        response.parse<List<Subscription>> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * Sends the whole BindDeviceRequest as the body of a PUT, keyed to one subscription by its id.
     */
    fun updateDevicesInSubscription(
        subscriptionId: String,
        bindDeviceRequest: BindDeviceRequest,
    ): Flow<DataState<BindDeviceResponse>> = flow {
        // The subscription id goes in paths under the key subscription_id, and the request object
        // is passed unchanged as body.
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PUT,
                endpoint = Endpoints.Atlas.SUBSCRIPTION_DEVICES.endpoint,
                name = Endpoints.Atlas.SUBSCRIPTION_DEVICES.name,
                paths = listOf(
                    "subscription_id" to subscriptionId,
                ),
                body = bindDeviceRequest,
            ),
        )
        // The catch after this flow handles only upstream failures, so an exception thrown by the
        // collector while it handles this success is not turned into DataState.error.
        response.parse<BindDeviceResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    @Deprecated(
        "Use getTrialStatus with spaceId and productId parameters instead",
        ReplaceWith("getTrialStatus(spaceId, productId)"),
    )
    /**
     * Calls the same TRIAL_STATUS endpoint as the overload below but filters only by space_id,
     * with no product_id query.
     */
    fun getTrialStatus(
        spaceId: String,
    ): Flow<DataState<TrialResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Piggybank.TRIAL_STATUS.endpoint,
                name = Endpoints.Piggybank.TRIAL_STATUS.name,
                queries = listOf(
                    Triple("space_id", Operand.EQ, spaceId),
                ),
            ),
        )
        response.parse<TrialResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * Adds product_id as a second EQ query next to space_id, so the trial status is requested for
     * one product within the space.
     */
    fun getTrialStatus(
        spaceId: String,
        productId: String,
    ): Flow<DataState<TrialResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Piggybank.TRIAL_STATUS.endpoint,
                name = Endpoints.Piggybank.TRIAL_STATUS.name,
                queries = listOf(
                    Triple("space_id", Operand.EQ, spaceId),
                    Triple("product_id", Operand.EQ, productId),
                ),
            ),
        )
        response.parse<TrialResponse> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * A DELETE with no body; the subscription is named only by the subscription_id path entry.
     */
    fun cancelSubscription(subscriptionId: String): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.DELETE,
                endpoint = Endpoints.Piggybank.SUBSCRIPTION.endpoint,
                name = Endpoints.Piggybank.SUBSCRIPTION.name,
                paths = listOf(
                    "subscription_id" to subscriptionId,
                ),
            ),
        )
        // With Unit as the type, a successful response is emitted as DataState.success(Unit) and
        // the collector gets no payload.
        response.parse<Unit> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * Unlike most methods here, the space id goes in paths rather than queries, and the preview
     * request is sent as the POST body.
     */
    fun activateSubscriptionPreview(
        spaceId: String,
        subscriptionPreviewRequest: SubscriptionPreviewRequest,
    ): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SUBSCRIPTION_PREVIEW.endpoint,
                name = Endpoints.Atlas.SUBSCRIPTION_PREVIEW.name,
                paths = listOf(
                    "space_id" to spaceId,
                ),
                body = subscriptionPreviewRequest,
            ),
        )
        response.parse<Unit> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * productIds is one String sent as a single EQ query, so any joining of several ids must be
     * done by the caller before this call.
     */
    fun getProducts(country: String, productIds: String): Flow<DataState<List<Plan>>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Piggybank.PRODUCTS.endpoint,
                name = Endpoints.Piggybank.PRODUCTS.name,
                queries = listOf(
                    Triple("country", Operand.EQ, country),
                    Triple("product_ids", Operand.EQ, productIds),
                ),
            ),
        )
        response.parse<List<Plan>> { emit(DataState.success(it)) }
    }.catch { emit(DataState.error(it)) }

    /**
     * Reads the overdue list for a space, with the space id passed in paths rather than as a
     * space_id query as getSubscriptions does.
     */
    fun getSubscriptionsOverdue(spaceId: String): Flow<DataState<List<SubscriptionOverdue>>> =
        flow {
            val response = httpClient.suspendExecuteRequest(
                request = HttpRequest(
                    method = HttpMethod.GET,
                    endpoint = Endpoints.Atlas.GET_SUBSCRIPTIONS_OVERDUE.endpoint,
                    name = Endpoints.Atlas.GET_SUBSCRIPTIONS_OVERDUE.name,
                    paths = listOf(
                        "space_id" to spaceId,
                    ),
                ),
            )
            response.parse<List<SubscriptionOverdue>> { emit(DataState.success(it)) }
        }.catch { emit(DataState.error(it)) }
}
