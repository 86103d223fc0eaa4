/*
 * Stand-in for Firebase Auth (com.google.firebase.auth): what sign-in, sign-up and token requests
 * complete with, and the e-mail credential that reauthentication checks.
 */
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}
