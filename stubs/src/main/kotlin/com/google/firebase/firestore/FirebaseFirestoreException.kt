// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore).
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
