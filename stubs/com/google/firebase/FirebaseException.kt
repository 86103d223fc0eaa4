/*
 * Stand-in for Firebase (firebase-common) as Firebase Auth uses it: the base of Firebase's
 * exceptions.
 */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
