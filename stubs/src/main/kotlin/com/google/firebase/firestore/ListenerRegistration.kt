// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore).
package com.google.firebase.firestore

interface ListenerRegistration {
    /** Stops the snapshot listener; no event is delivered after this. */
    fun remove()
}
