package ai.fennorel.guardian.sdk

import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.data.enums.ServerRegions
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class FennoRelTest : SdkTestBase() {
    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/spaces", SPACES)
    }

    @Test
    fun startedSdkCallsTheCloudWithTheIdsItWasGiven() {
        val spaces = await<List<Space>> { done ->
            FennoRel.spaceServices.getSpaces(onSuccess = done, onError = { error(it) })
        }
        assertEquals("Home", spaces.single().name)
        // The !! fails the test at this point if no matching request was recorded.
        val headers = cloud.last("GET", "atlas/spaces")!!.headers
        assertEquals(CLIENT_ID, headers["client-id"])
        assertEquals(PARTNER_ID, headers["partner-id"])
        assertEquals(SESSION_ID, headers["x-session-id"])
        assertEquals("v3", headers["Accept-Version"])
    }

    @Test
    fun setRegionRebuildsTheServicesAndKeepsTheIds() {
        // Both instances are captured before setRegion, so assertNotSame can show that each was
        // replaced rather than kept.
        val services = FennoRel.spaceServices
        val client: HttpClient = InjectorImpl.get(HttpClient::class.java.name)

        FennoRel.setRegion(ServerRegions.APAC)

        assertNotSame(services, FennoRel.spaceServices)
        assertNotSame(client, InjectorImpl.get<HttpClient>(HttpClient::class.java.name))
        assertEquals(ServerRegions.APAC, FennoRel.region)
        assertEquals(PARTNER_ID, FennoRel.dataSource.getPartnerId())
        assertEquals(CLIENT_ID, FennoRel.dataSource.getClientId())
        assertEquals(DEVICE_ID, FennoRel.dataSource.getDeviceId())
        // A request after the switch still carries CLIENT_ID, so the rebuilt client reads the ids
        // that were kept.
        await<List<Space>> { done -> FennoRel.spaceServices.getSpaces(done) { error(it) } }
        assertEquals(CLIENT_ID, cloud.last("GET", "atlas/spaces")!!.headers["client-id"])
    }

    companion object {
        /**
         * Holds exactly one space named "Home", so spaces.single() checks the count and gives the
         * name in one step.
         */
        const val SPACES = """[{"id":"s1","name":"Home","owner":"u1","role":"owner",
            "address":{"city":"Austin","country":"US","postal_code":"78701","state":"TX","street":"1 Main"}}]"""
    }
}
