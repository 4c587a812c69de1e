// Stand-in for com.google.firebase.firestore.Transaction (firebase-firestore): reads the current
// documents; its writes are applied together once the transaction function returns.
package com.google.firebase.firestore

class Transaction internal constructor(private val firestore: FirebaseFirestore) {

    internal val writes = ArrayList<Pair<String, Map<String, Any?>?>>()

    /**
     * Reads after writes are allowed here; the real Transaction throws when a read follows a
     * write.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshotNow()

    fun set(documentRef: DocumentReference, data: Any): Transaction {
        writes.add(documentRef.path to FirestoreValues.toDocument(data))
        return this
    }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
