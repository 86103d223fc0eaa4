/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), a sign-in service that is not rebuilt: a
 * plain e-mail and password store in memory, one per process. Sign-up and sign-in set the current
 * user, and auth-state listeners hear of each sign-in and sign-out. Tasks are complete when
 * returned and call their listeners on the thread that adds them.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = ConcurrentHashMap<String, FirebaseUser>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * The listener hears the current state at once, then each sign-in and sign-out.
     */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Creates an unverified account and signs it in.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!EMAIL.matches(email)) {
            return Task.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            )
        }
        if (password.length < MIN_PASSWORD_LENGTH) {
            return Task.forException(
                FirebaseAuthInvalidCredentialsException(
                    "ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least $MIN_PASSWORD_LENGTH characters ]"
                )
            )
        }
        val user = FirebaseUser(this, email, password)
        if (accounts.putIfAbsent(email, user) != null) {
            return Task.forException(
                FirebaseAuthUserCollisionException(
                    "ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."
                )
            )
        }
        signIn(user)
        return Task.forResult(AuthResult(user))
    }

    /**
     * Signs in an account whose password matches, verified or not.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = accounts[email]
        if (user == null || user.password != password) {
            return Task.forException(
                FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is incorrect, malformed or has expired."
                )
            )
        }
        signIn(user)
        return Task.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /**
     * No mail is sent.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> = Task.forResult(null)

    /**
     * The stand-in's hook for tests and the example, in place of the link a verification mail
     * carries: marks the account of this e-mail address verified.
     */
    fun markEmailVerified(email: String) {
        val user = accounts[email] ?: throw IllegalArgumentException("No account for $email")
        user.isEmailVerified = true
    }

    private fun signIn(user: FirebaseUser) {
        currentUser = user
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        internal val instance = FirebaseAuth()
    }
}
