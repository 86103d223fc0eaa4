/*
 * Tests UserServices across sign-up, login, account changes and token handling, with Firebase.auth
 * for sign-in and CloudStandIn as the SDK's server. Email login goes through Firebase and then GET
 * atlas/users. That request's Authorization header must carry the token that fetchToken returns.
 * Token login instead uses a token from the app and asks a RefreshTokenListener for a new one
 * after a 401. The 401 tests show one refresh and one replay per refused request, and an ApiError
 * to the caller when either fails. signOut after each test keeps one test's session out of the
 * next.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.RefreshTokenListener
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Name
import ai.fennorel.guardian.sdk.data.entity.User
import ai.fennorel.guardian.sdk.data.entity.request.CreateUserRequest
import ai.fennorel.guardian.sdk.data.entity.request.NotificationRegistrationRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateUserRequest
import ai.fennorel.guardian.sdk.data.entity.response.OneTimeTokenResponse
import ai.fennorel.guardian.sdk.domain.UNAUTHENTICATED
import ai.fennorel.guardian.stubs.CloudStandIn
import ai.fennorel.guardian.stubs.CloudStandIn.Answer
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.UUID
import kotlin.concurrent.thread

class UserServicesTest : SdkTestBase() {
    private val users get() = FennoRel.userServices

    override fun routes(cloud: CloudStandIn) {
        cloud.route("POST", "atlas/users", USER)
        cloud.route("GET", "atlas/users", USER)
        cloud.route("PATCH", "atlas/users", USER)
        cloud.route("GET", "atlas/users/one-time-token", OTT)
    }

    // The sign-in stand-in keeps one session for the process.
    @After
    fun signOut() = Firebase.auth.signOut()

    /**
     * A random address per call, so accounts created in Firebase.auth never clash across tests.
     */
    private fun newEmail() = "${UUID.randomUUID()}@example.com"

    /** A verified account of the sign-in stand-in, logged in through the SDK; returns its e-mail. */
    private fun signedIn(): String = newEmail().also {
        // The account is created, verified and signed out again, so login below runs the full
        // email path.
        Firebase.auth.createUserWithEmailAndPassword(it, PW)
        Firebase.auth.markEmailVerified(it)
        Firebase.auth.signOut()
        // The helper fails the test unless login yields the backend user.
        assertEquals(USER_ID, (login(it) as User).id)
    }

    private fun login(email: String, password: String = PW) =
        await<Any?> { done -> users.login(email, password, done, done) }

    /**
     * Returns the Authorization headers of every request to path, in the order sent, so tests can
     * see which token each attempt carried.
     */
    private fun authorizations(path: String) = cloud.requests.filter { it.path == path }.map { it.headers["Authorization"] }

    @Test
    fun signupCreatesTheBackendUserAndRefusesAnEmailInUse() {
        val request = CreateUserRequest(newEmail(), "en", PW)
        // Signup creates the Firebase account and then hands on the backend user from POST
        // atlas/users.
        assertEquals(USER_ID, (await<Any?> { done -> users.signup(request, done, done) } as User).id)
        val sent = cloud.last("POST", "atlas/users")!!
        // The password is sent to the backend in the signup body as well.
        assertEquals("""{"email":"${request.email}","language":"en","password":"$PW"}""", sent.body)
        // The backend call already carries the new account's token.
        assertEquals("Bearer ${users.fetchToken().value}", sent.headers["Authorization"])
        // Even so, signup alone does not count as logged in.
        assertEquals(false, users.isLoggedIn().value)
        // A second signup with the same email fails with the Firebase error code and its message.
        assertEquals(
            ApiError("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."),
            await<Any?> { done -> users.signup(request, done, done) }
        )
    }

    @Test
    fun loginWithEmailNeedsAVerifiedAddressAndTheRightPassword() {
        val email = newEmail()
        Firebase.auth.createUserWithEmailAndPassword(email, PW)
        // An unverified address stops login with code 10000.
        assertEquals(ApiError("10000", "Please verify your email"), login(email))
        Firebase.auth.markEmailVerified(email)
        // A wrong password fails with ERROR_INVALID_CREDENTIAL.
        assertEquals(ApiError("ERROR_INVALID_CREDENTIAL", "Email or password is incorrect. Please try again"), login(email, "wrong-pw"))
        assertEquals(USER_ID, (login(email) as User).id)
        // Just one header is found, so neither failed attempt reached atlas/users.
        assertEquals(listOf("Bearer ${users.fetchToken().value}"), authorizations("atlas/users"))
        assertEquals(true, users.isLoggedIn().value)
    }

    @Test
    fun updatesTheUser() {
        signedIn()
        val request = UpdateUserRequest(name = Name("Ada", "King"))
        assertEquals(USER_ID, (await<Any?> { done -> users.updateUser(request, done, done) } as User).id)
        assertEquals("""{"name":{"first":"Ada","last":"King"}}""", cloud.last("PATCH", "atlas/users")!!.body)
    }

    @Test
    fun deletesTheAccount() {
        signedIn()
        // DELETE atlas/users is unrouted, yet it is expected to succeed with Unit.
        assertEquals(Unit, await<Any?> { done -> users.deleteAccount({ done(Unit) }, done) })
        assertEquals("Bearer ${users.fetchToken().value}", cloud.last("DELETE", "atlas/users")!!.headers["Authorization"])
    }

    @Test
    fun registersForPushNotifications() {
        signedIn()
        // DEVICE_ID goes out as app_id.
        val request = NotificationRegistrationRequest("push-1", "fcm", DEVICE_ID)
        assertEquals(Unit, await<Any?> { done -> users.registerForPushNotifications(request, { done(Unit) }, done) })
        val sent = cloud.last("PATCH", "atlas/users/notification-token")!!
        assertEquals("""{"token":"push-1","provider":"fcm","app_id":"$DEVICE_ID"}""", sent.body)
    }

    @Test
    fun getsAOneTimeToken() {
        signedIn()
        assertEquals(OneTimeTokenResponse("ott-1", "https://web.example/"), await<Any?> { done -> users.getOneTimeToken(done, done) })
    }

    @Test
    fun resetsAndUpdatesThePasswordAndResendsTheVerificationEmail() {
        val email = signedIn()
        // Here done is the second argument and the Unit lambda the trailing third, unlike the
        // other jobs.
        assertEquals(Unit, await<Any?> { done -> users.resetPassword(email, done) { done(Unit) } })
        assertEquals(Unit, await<Any?> { done -> users.sendVerificationEmail({ done(Unit) }, done) })
        // updatePassword checks the current password first, and a wrong one yields the same
        // invalid-credential error as login.
        assertEquals(
            ApiError("ERROR_INVALID_CREDENTIAL", "Email or password is incorrect. Please try again"),
            await<Any?> { done -> users.updatePassword(email, "wrong-pw", "new-secret", { done(Unit) }, done) }
        )
        assertEquals(Unit, await<Any?> { done -> users.updatePassword(email, PW, "new-secret", { done(Unit) }, done) })
        // Logging in with the new password shows the change reached Firebase.auth.
        assertEquals(USER_ID, (login(email, "new-secret") as User).id)
    }

    @Test
    fun logoutTellsTheBackendAndClearsTheSession() {
        signedIn()
        users.logout("push-1")
        // The token, the login state and the Firebase session are cleared by the time logout
        // returns.
        assertEquals("", users.fetchToken().value)
        assertEquals(false, users.isLoggedIn().value)
        assertNull(Firebase.auth.currentUser)
        // The backend logout has no callback: wait until the stand-in has it.
        val sent = await<CloudStandIn.Request> { done ->
            thread {
                // Polls every 20 ms until the logout request shows up.
                while (cloud.last("POST", "atlas/users/logout") == null) Thread.sleep(20)
                done(cloud.last("POST", "atlas/users/logout")!!)
            }
        }
        // The push token given to logout is posted as token.
        assertEquals("""{"token":"push-1"}""", sent.body)
    }

    @Test
    fun a401RefreshesTheIdTokenAndReplaysWithTheNewOne() {
        signedIn()
        val old = users.fetchToken().value
        // The first request is answered with 401 and the next with 200.
        cloud.route("GET", "atlas/users/one-time-token", Answer(401, UNAUTHORIZED), Answer(200, OTT))
        assertEquals(OneTimeTokenResponse("ott-1", "https://web.example/"), await<Any?> { done -> users.getOneTimeToken(done, done) })
        // The refresh produced a different ID token.
        assertNotEquals(old, users.fetchToken().value)
        // Two attempts: the first with the old token, and the replay with the new one.
        assertEquals(listOf("Bearer $old", "Bearer ${users.fetchToken().value}"), authorizations("atlas/users/one-time-token"))
    }

    @Test
    fun aFailedRefreshAnswersTheCallerUnauthenticated() {
        // No one is signed in here, so the refresh after this 401 cannot get a token.
        cloud.route("GET", "atlas/users", UNAUTHORIZED, 401)
        // The caller gets code 401 with the SDK's UNAUTHENTICATED message, not the server's.
        assertEquals(ApiError("401", UNAUTHENTICATED), await<Any?> { done -> users.getUser(done, done) })
    }

    @Test
    fun tokenLoginAsksTheListenerOnA401AndUsesItsToken() {
        // The SDK has already sent a request when the app logs in with its own token.
        await<Any?> { done -> users.getOneTimeToken(done, done) }
        // The first GET is refused, and the replay succeeds.
        cloud.route("GET", "atlas/users", Answer(401, UNAUTHORIZED), Answer(200, USER))
        // Token login takes no callbacks and sets the token at once.
        users.login("partner-token-1")
        var asked = 0
        users.addRefreshTokenListener(object : RefreshTokenListener {
            // The first ask returns partner-token-2, and the next returns partner-token-3.
            override fun updateToken() = "partner-token-${++asked + 1}"
        })
        assertEquals(true, users.isLoggedIn().value)
        assertEquals(USER_ID, (await<Any?> { done -> users.getUser(done, done) } as User).id)
        // One 401 led to exactly one ask.
        assertEquals(1, asked)
        // The replay and the next request carry the listener's token.
        await<Any?> { done -> users.getOneTimeToken(done, done) }
        // drop(1) skips the refused first attempt, which leaves the replay carrying
        // partner-token-2.
        assertEquals(listOf("Bearer partner-token-2"), authorizations("atlas/users").drop(1))
        assertEquals("Bearer partner-token-2", authorizations("atlas/users/one-time-token").last())
        // The listener's token replaces the one passed to login.
        assertEquals("partner-token-2", users.fetchToken().value)
        // A token the server still refuses answers the caller with the 401 after one more ask
        cloud.route("GET", "atlas/users", UNAUTHORIZED, 401)
        // The request with partner-token-2 is refused, the replay with partner-token-3 is refused
        // too, and that 401 goes to the caller.
        assertEquals("401", (await<Any?> { done -> users.getUser(done, done) } as ApiError).code)
        assertEquals(2, asked)
    }

    companion object {
        const val PW = "secret-pw"
        const val USER_ID = "u1"
        /**
         * Answers POST, GET and PATCH atlas/users alike; tests read only its id.
         */
        const val USER = """{"id":"u1","email":"ada@example.com","country":"US","name":{"first":"Ada","last":"Lovelace"}}"""
        const val OTT = """{"one_time_token":"ott-1","web_url":"https://web.example/"}"""
        /**
         * The body of every 401 answer in these tests.
         */
        const val UNAUTHORIZED = """{"code":"401","message":"Unauthorized"}"""
    }
}
