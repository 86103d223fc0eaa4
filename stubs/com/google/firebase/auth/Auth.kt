/*
 * Stand-in for Firebase Auth (com.google.firebase.auth): the Firebase.auth extension, which gives
 * the one FirebaseAuth of the process.
 */
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance
