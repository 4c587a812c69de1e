// Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth): why a sign-in or
// account creation failed.
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
