/*
 * Checks that birdService.getBird fetches feather/spaces/s1/birds/b1 and parses the name, the
 * single image URL and the nested call object into a BirdCall. One callback serves as both
 * onSuccess and onError. An error answer would therefore reach the BirdInfo cast and fail the
 * test.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.BirdCall
import ai.fennorel.guardian.sdk.data.entity.BirdInfo
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class BirdServiceTest : SdkTestBase() {
    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "feather/spaces/s1/birds/b1", """{"id":"b1","name":"Robin",
            "images":[{"url":"robin.jpg"}],"call":{"source":"xc","url":"robin.mp3"}}""")
    }

    @Test
    fun getBird() {
        val bird = await<Any> { FennoRel.birdService.getBird("s1", "b1", it, it) } as BirdInfo
        assertEquals(listOf("Robin", "robin.jpg", BirdCall("xc", "robin.mp3")), listOf(bird.name, bird.images.single().url, bird.call))
        assertNotNull(cloud.last("GET", "feather/spaces/s1/birds/b1"))
    }
}
