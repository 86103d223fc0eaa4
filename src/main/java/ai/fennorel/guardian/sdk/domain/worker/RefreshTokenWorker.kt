/*
 * Runs as a WorkManager worker: if a Firebase user is signed in, it asks the SDK user service to
 * set the ID token, and it reports success either way.
 */
package ai.fennorel.guardian.sdk.domain.worker

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.domain.services.UserServiceImpl
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

class RefreshTokenWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        // The cast throws ClassCastException if userServices is any other implementation.
        if (Firebase.auth.currentUser != null) {
            (FennoRel.userServices as UserServiceImpl).setIdToken({}, ::handleError)
        }
        return Result.success()
    }

    private fun handleError(error: ApiError) {
    }
}
