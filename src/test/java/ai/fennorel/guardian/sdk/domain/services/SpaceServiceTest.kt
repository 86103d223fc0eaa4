/*
 * Tests each SpaceService job against the spaces, invitations and space-user routes set in
 * routes(). Each test passes one done as both the success and the error callback. The awaited
 * value is therefore the parsed result, Unit or an ApiError. The test checks that value together
 * with the body or query the cloud last received. SPACE, a space named Home in Austin, serves as
 * the list item, the create answer, the patched answer and the invitation's space details.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.Address
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Invitations
import ai.fennorel.guardian.sdk.data.entity.InvitedSpace
import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.data.entity.request.AcknowledgeInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.CreateSpaceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SpaceInviteRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateAddressRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFeaturesRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSpaceRequest
import ai.fennorel.guardian.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class SpaceServiceTest : SdkTestBase() {
    private val spaces get() = FennoRel.spaceServices
    /**
     * One invite serves createInvite, updateInvite and updateUser, which are all expected to send
     * inviteJson.
     */
    private val invite = SpaceInviteRequest("bo@example.com", listOf("d1"), role = "viewer")
    /**
     * inviteeEmail and deviceIds go out as invitee_email and device_ids.
     */
    private val inviteJson = """{"invitee_email":"bo@example.com","device_ids":["d1"],"role":"viewer"}"""

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/spaces", "[$SPACE]")
        cloud.route("POST", "atlas/spaces", SPACE)
        // Renaming Home to Cabin in the answer lets updateSpace show it parsed the PATCH reply.
        cloud.route("PATCH", "atlas/spaces/s1", SPACE.replace("Home", "Cabin"))
        cloud.route("GET", "atlas/spaces/invitations", """[{"id":"i1","status":"pending","type":"member",
            "device_ids":["d1"],"inviter":{"name":"Ada","email":"ada@example.com"},"space_details":$SPACE}]""")
        cloud.route("GET", "atlas/spaces/s1/space-users", """[{"id":"su1","email":"bo@example.com","role":"viewer",
            "device_ids":[{"id":"d1","name":"Porch"}],"types":["member"]}]""")
    }

    /**
     * Since the same done is given as both callbacks, either outcome becomes the returned value.
     */
    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getSpaces() {
        val got = call { spaces.getSpaces(it, it) } as List<*>
        assertEquals("Austin", (got.single() as Space).address.city)
    }

    @Test
    fun createSpace() {
        val request = CreateSpaceRequest(Address("Austin", "US", "78701", "TX", "1 Main"), "Home")
        assertEquals("s1", (call { spaces.createSpace(request, it, it) } as Space).id)
        // The nested Address sends postalCode as postal_code, and the order of keys matters
        // because the body is compared as a string.
        assertEquals(
            """{"address":{"city":"Austin","country":"US","postal_code":"78701","state":"TX","street":"1 Main"},"name":"Home"}""",
            cloud.last("POST", "atlas/spaces")!!.body
        )
    }

    @Test
    fun updateSpace() {
        val request = UpdateSpaceRequest(UpdateAddressRequest(city = "Taos"), "Cabin")
        assertEquals("Cabin", (call { spaces.updateSpace("s1", request, it, it) } as Space).name)
        // Only city is set on UpdateAddressRequest, and only city is expected on the wire.
        assertEquals("""{"address":{"city":"Taos"},"name":"Cabin"}""", cloud.last("PATCH", "atlas/spaces/s1")!!.body)
    }

    @Test
    fun updateFeatures() {
        assertEquals(Unit, call { spaces.updateFeatures("s1", UpdateFeaturesRequest(true), it, it) })
        assertEquals("""{"face_recognition":true}""", cloud.last("PATCH", "atlas/spaces/s1/features")!!.body)
    }

    @Test
    fun createInvite() {
        assertEquals(Unit, call { spaces.createInvite("s1", invite, it, it) })
        assertEquals(inviteJson, cloud.last("POST", "atlas/spaces/s1/invitations")!!.body)
    }

    @Test
    fun getInvites() {
        val got = (call { spaces.getInvites(it, it) } as List<*>).single() as Invitations
        assertEquals(listOf("i1", "ada@example.com", "Home"), listOf(got.id, got.inviter.email, got.spaceDetails.name))
    }

    @Test
    fun updateInvite() {
        assertEquals(Unit, call { spaces.updateInvite("s1", "i1", invite, it, it) })
        assertEquals(inviteJson, cloud.last("PATCH", "atlas/spaces/s1/invitations/i1")!!.body)
    }

    @Test
    fun deleteInvite() {
        assertEquals(Unit, call { spaces.deleteInvite("s1", "i1", it, it) })
        // The DELETE carries no body.
        assertEquals("", cloud.last("DELETE", "atlas/spaces/s1/invitations/i1")!!.body)
    }

    @Test
    fun acknowledgeInvite() {
        // This job takes no space id; the path is atlas/spaces/invitations/<id>/response.
        assertEquals(Unit, call { spaces.acknowledgeInvite("i1", AcknowledgeInviteRequest("accept"), it, it) })
        assertEquals("""{"action":"accept"}""", cloud.last("PATCH", "atlas/spaces/invitations/i1/response")!!.body)
    }

    @Test
    fun getUsers() {
        val got = (call { spaces.getUsers("s1", it, it) } as List<*>).single() as InvitedSpace
        assertEquals("Porch", got.deviceIds.single().name)
    }

    @Test
    fun updateUser() {
        assertEquals(Unit, call { spaces.updateUser("s1", "su1", invite, it, it) })
        assertEquals(inviteJson, cloud.last("PATCH", "atlas/spaces/s1/space-users/su1")!!.body)
    }

    @Test
    fun deleteUser() {
        assertEquals(Unit, call { spaces.deleteUser("s1", "su1", "member", it, it) })
        // The user type goes as a query parameter, not in the body.
        assertEquals("type=member", cloud.last("DELETE", "atlas/spaces/s1/space-users/su1")!!.query)
    }

    @Test
    fun errorAnswersReachOnError() {
        // This 403 route replaces the list route from routes() for this test only.
        cloud.route("GET", "atlas/spaces", """{"code":"40301","message":"Not yours"}""", status = 403)
        // The server's code and message reach onError unchanged.
        assertEquals(ApiError("40301", "Not yours"), call { spaces.getSpaces(it, it) })
    }

    companion object {
        const val SPACE = """{"id":"s1","name":"Home","owner":"u1","role":"owner",
            "address":{"city":"Austin","country":"US","postal_code":"78701","state":"TX","street":"1 Main"}}"""
    }
}
