/*
 * Stand-in for Firebase Auth (com.google.firebase.auth): an e-mail and password account of the
 * stand-in's in-memory store. Its ID tokens are opaque strings, new on each request.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    internal val email: String,
    @Volatile internal var password: String,
) {
    internal val uid: String = UUID.randomUUID().toString()

    @Volatile
    var isEmailVerified: Boolean = false
        internal set

    /**
     * Only the signed-in user gets a token; each one is new, forceRefresh or not.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (auth.currentUser !== this) {
            return Task.forException(
                FirebaseAuthException("ERROR_NO_SIGNED_IN_USER", "Please sign in before trying to get a token.")
            )
        }
        return Task.forResult(GetTokenResult("stand-in-id-token.$uid.${UUID.randomUUID()}"))
    }

    /**
     * No mail is sent; a test marks the address verified with FirebaseAuth.markEmailVerified.
     */
    fun sendEmailVerification(): Task<Void> = Task.forResult(null)

    fun reauthenticate(credential: AuthCredential): Task<Void> {
        if (credential.email != email || credential.password != password) {
            return Task.forException(
                FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is incorrect, malformed or has expired."
                )
            )
        }
        return Task.forResult(null)
    }

    fun updatePassword(password: String): Task<Void> {
        this.password = password
        return Task.forResult(null)
    }
}
