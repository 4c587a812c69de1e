// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore): the documents a
// query matched, in query order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}
