/*
 * Tests SubscriptionService jobs. They span atlas paths for subscriptions and preview, and
 * piggybank paths for trials, products and cancelling. Each test checks the parsed result and the
 * query or body sent. Several jobs carry their arguments only in the query, such as space_id, or
 * country and product_ids. The last test initializes the SDK again with an InsightEngine of its
 * own, to see which endpoint name the overdue call reports.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.Plan
import ai.fennorel.guardian.sdk.data.entity.Subscription
import ai.fennorel.guardian.sdk.data.entity.SubscriptionOverdue
import ai.fennorel.guardian.sdk.data.entity.request.BindDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SubscriptionPreviewRequest
import ai.fennorel.guardian.sdk.data.entity.response.BindDeviceResponse
import ai.fennorel.guardian.sdk.data.entity.response.TrialResponse
import ai.fennorel.guardian.sdk.domain.analytics.InsightEngine
import ai.fennorel.guardian.sdk.domain.di.core.resetInjector
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class SubscriptionServiceTest : SdkTestBase() {
    private val subscriptions get() = FennoRel.subscriptionServices

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/subscriptions", """[{"id":"sub1","sku_id":"basic","subscribe_status":"active",
            "devices":[{"id":"d1"}]}]""")
        cloud.route("PUT", "atlas/subscriptions/sub1/devices", """{"message":"bound"}""")
        cloud.route("GET", "piggybank/purchases/trial", """{"trial":true}""")
        cloud.route("GET", "piggybank/products/skus", """[{"id":"sku1","prices":[{"price":499}]}]""")
        cloud.route("GET", "atlas/spaces/s1/subscriptions/overdue", """[{"id":"sub1","status":"overdue","product_id":"p1"}]""")
    }

    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getSubscriptions() {
        val got = (call { subscriptions.getSubscriptions("s1", it, it) } as List<*>).single() as Subscription
        assertEquals(listOf("basic", "active", "d1"), listOf(got.skuId, got.subscribeStatus, got.devices.single().id))
        // The space id goes as space_id in the query, not in the path.
        assertEquals("space_id=s1", cloud.last("GET", "atlas/subscriptions")!!.query)
    }

    @Test
    fun updateDevicesInSubscription() {
        assertEquals(BindDeviceResponse("bound"), call { subscriptions.updateDevicesInSubscription("sub1", BindDeviceRequest(listOf("d1", "d2")), it, it) })
        assertEquals("""{"device_ids":["d1","d2"]}""", cloud.last("PUT", "atlas/subscriptions/sub1/devices")!!.body)
    }

    @Test
    fun getTrialStatus() {
        assertEquals(TrialResponse(true), call { subscriptions.getTrialStatus("s1", "p1", it, it) })
        // Both arguments become query parameters in order: s1 as space_id, then p1 as product_id.
        assertEquals("space_id=s1&product_id=p1", cloud.last("GET", "piggybank/purchases/trial")!!.query)
    }

    @Test
    fun cancelSubscription() {
        assertEquals(Unit, call { subscriptions.cancelSubscription("sub1", it, it) })
        // Cancelling is a DELETE with no body under piggybank. No route is set, yet Unit is
        // expected.
        assertEquals("", cloud.last("DELETE", "piggybank/subscriptions/sub1")!!.body)
    }

    @Test
    fun activateSubscriptionPreview() {
        assertEquals(Unit, call { subscriptions.activateSubscriptionPreview("s1", SubscriptionPreviewRequest("sku1"), it, it) })
        // The preview posts the sku to a path keyed by the first argument, s1.
        assertEquals("""{"sku_id":"sku1"}""", cloud.last("POST", "atlas/subscriptions/s1/preview")!!.body)
    }

    @Test
    fun getProducts() {
        val got = (call { subscriptions.getProducts("US", "p1,p2", it, it) } as List<*>).single() as Plan
        assertEquals(499, got.prices.single().price)
        // The product ids are passed as one comma-joined string and appear unsplit in the query.
        assertEquals("country=US&product_ids=p1,p2", cloud.last("GET", "piggybank/products/skus")!!.query)
    }

    @Test
    fun getSubscriptionsOverdueIsTrackedUnderItsOwnName() {
        // Collects the endpoint property of each tracked event.
        val tracked = CopyOnWriteArrayList<Any?>()
        // The injector is reset first, so initialize registers the services again with the
        // analytics engine given below.
        resetInjector()
        FennoRel.initialize(context, PARTNER_ID, CLIENT_ID, DEVICE_ID, SESSION_ID, analytics = object : InsightEngine {
            // Only the endpoint property is kept. Any other properties are ignored.
            override fun track(eventName: String, properties: Map<String, Any>) { tracked += properties["endpoint"] }
        })
        // Each overdue item maps id, status and product_id into SubscriptionOverdue.
        assertEquals(listOf(SubscriptionOverdue("sub1", "overdue", "p1")), call { subscriptions.getSubscriptionsOverdue("s1", it, it) })
        // Exactly one event is tracked for the call, and it is named get_subscriptions_overdue
        // rather than after its path.
        assertEquals(listOf("get_subscriptions_overdue"), tracked)
    }
}
