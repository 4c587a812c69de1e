// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore).
package com.google.firebase.firestore

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    /** A new document with a generated id (nothing is written until set). */
    fun document(): DocumentReference = document(FirestoreStore.newId())

    /**
     * Nothing checks the number of path segments here; the real method throws when the path does
     * not name a document.
     */
    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, collectionPath + "/" + documentPath.trim('/'))
}
