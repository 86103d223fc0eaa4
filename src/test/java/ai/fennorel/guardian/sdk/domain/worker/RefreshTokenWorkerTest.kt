/*
 * Checks that a successful login enqueues exactly one unique work named RefreshTokenWorker, that
 * calling FennoRel.scheduleTokenRefresher again keeps that same work, and that one run of it
 * changes the token. It also checks that the new token is the one FennoRel.dataSource returns and
 * that the work goes back to ENQUEUED afterwards.
 */
package ai.fennorel.guardian.sdk.domain.worker

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.User
import ai.fennorel.guardian.stubs.CloudStandIn
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class RefreshTokenWorkerTest : SdkTestBase() {
    /**
     * The users lookup answers with id u1, so the login callback receives a User.
     */
    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "atlas/users", """{"id":"u1"}""")
    }

    @After
    fun signOut() = Firebase.auth.signOut()

    @Test
    fun loginSchedulesTheWorkerOnceAndARunRefreshesTheToken() {
        // A random address per run keeps accounts from earlier runs from clashing with this one.
        val email = "${UUID.randomUUID()}@example.com"
        Firebase.auth.createUserWithEmailAndPassword(email, "secret-pw")
        Firebase.auth.markEmailVerified(email)
        assertTrue(await<Any?> { done -> FennoRel.userServices.login(email, "secret-pw", done, done) } is User)

        val workManager = WorkManager.getInstance(context)
        // Waits up to 10 s for login to enqueue the work; single() fails if there is none or more
        // than one.
        val work = runBlocking {
            withTimeout(10_000) { workManager.getWorkInfosForUniqueWorkFlow(NAME).first { it.isNotEmpty() } }
        }.single()
        FennoRel.scheduleTokenRefresher(context)
        // The second scheduling must leave the same single work id, neither adding work nor
        // replacing it.
        assertEquals(listOf(work.id), workManager.getWorkInfosForUniqueWork(NAME).get().map { it.id })

        val before = FennoRel.userServices.fetchToken().value
        // Meeting the constraints and the period delay makes the test driver run the periodic work
        // once.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        assertNotEquals(before, FennoRel.userServices.fetchToken().value)
        assertEquals(FennoRel.userServices.fetchToken().value, FennoRel.dataSource.getToken())
        // Periodic work returns to ENQUEUED after a run, waiting for its next period.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(work.id).get()!!.state)
    }

    companion object {
        const val NAME = "RefreshTokenWorker"
    }
}
