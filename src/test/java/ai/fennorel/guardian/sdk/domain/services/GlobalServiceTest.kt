/*
 * Checks globalServices.getAmazonListing against the atlas/amazon_listing route. The cameras array
 * parses into listings, with offer_price read as a Float. Both an error answer and a 204 with no
 * body reach onError.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.AmazonListing
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class GlobalServiceTest : SdkTestBase() {
    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/amazon_listing", """{"cameras": [
            {"name": "Cam 2", "actual_price": 59.99, "offer_price": 49.99, "listing_url": "https://shop.example/cam2"}
        ]}""")
    }

    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getAmazonListing() {
        val got = (call { FennoRel.globalServices.getAmazonListing(it, it) } as AmazonListing).listings.single()
        // 49.99f only matches because offerPrice holds a Float, not a Double.
        assertEquals(listOf("Cam 2", 49.99f), listOf(got.name, got.offerPrice))
        assertNotNull(cloud.last("GET", "atlas/amazon_listing"))
    }

    @Test
    fun errorAnswersAndEmptyAnswersReachOnError() {
        cloud.route("GET", "atlas/amazon_listing", """{"code":"40401","message":"No listing here"}""", status = 404)
        // A 404 with code and message passes them through as the ApiError.
        assertEquals(ApiError("40401", "No listing here"), call { FennoRel.globalServices.getAmazonListing(it, it) })
        cloud.route("GET", "atlas/amazon_listing", "", status = 204)
        // An empty 204 body does not parse into a listing, so onError gets an ApiError with code
        // 500.
        assertEquals("500", (call { FennoRel.globalServices.getAmazonListing(it, it) } as ApiError).code)
    }
}
