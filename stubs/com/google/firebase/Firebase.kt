/*
 * Stand-in for Firebase (firebase-common) as Firebase Auth uses it: the Firebase object that the
 * auth extension (com.google.firebase.auth.auth) hangs on.
 */
package com.google.firebase

object Firebase
