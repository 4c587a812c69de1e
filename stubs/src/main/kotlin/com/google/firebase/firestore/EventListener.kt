// Stand-in for com.google.firebase.firestore.EventListener (firebase-firestore).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
