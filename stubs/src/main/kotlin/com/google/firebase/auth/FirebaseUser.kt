// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String, val email: String?)
