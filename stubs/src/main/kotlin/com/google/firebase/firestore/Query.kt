// Stand-in for com.google.firebase.firestore.Query (firebase-firestore): filters, ordering, limit and
// cursor over the documents of one collection of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limitCount: Long? = null,
    private val startAfterSnapshot: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val greaterThan: Boolean, val value: Any?) {
        fun matches(data: Map<String, Any?>): Boolean {
            val v = FirestoreValues.lookup(data, field)
            if (v === FirestoreValues.MISSING || !FirestoreValues.sameType(v, value)) return false
            val c = FirestoreValues.compare(v, value)
            return if (greaterThan) c > 0 else c == 0
        }
    }

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limitCount: Long? = this.limitCount,
        startAfterSnapshot: DocumentSnapshot? = this.startAfterSnapshot
    ) = Query(firestore, collectionPath, filters, orders, limitCount, startAfterSnapshot)

    fun whereEqualTo(field: String, value: Any?): Query =
        copy(filters = filters + Filter(field, false, FirestoreValues.toValue(value)))

    /**
     * Nothing checks that the first orderBy uses this field, as the real query requires (it throws
     * IllegalArgumentException otherwise), and no composite index is ever needed.
     */
    fun whereGreaterThan(field: String, value: Any): Query =
        copy(filters = filters + Filter(field, true, FirestoreValues.toValue(value)))

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    /**
     * A limit of zero or less is not rejected here, unlike the real limit(), which throws
     * IllegalArgumentException.
     */
    fun limit(limit: Long): Query = copy(limitCount = limit)

    fun startAfter(snapshot: DocumentSnapshot): Query = copy(startAfterSnapshot = snapshot)

    fun get(): Task<QuerySnapshot> = postedTask(snapshotNow())

    /** Fires once after registration, then after every write that changes the result, until removed. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var delivered: List<Pair<String, Map<String, Any?>?>>? = null
        val registration = SnapshotRegistration({ FirestoreStore.parentOf(it) == collectionPath }) {
            val snapshot = snapshotNow()
            val state = snapshot.documents.map { it.reference.path to it.values }
            if (state != delivered) {
                delivered = state
                listener.onEvent(snapshot, null)
            }
        }
        FirestoreStore.register(registration)
        return registration
    }

    internal fun snapshotNow(): QuerySnapshot {
        // As in Firestore, an inequality field with no orderBy is ordered on first, and ties
        // are broken by document id.
        var effectiveOrders = orders
        val inequality = filters.firstOrNull { it.greaterThan }
        if (inequality != null && effectiveOrders.isEmpty()) effectiveOrders = listOf(inequality.field to Direction.ASCENDING)
        val idDirection = effectiveOrders.lastOrNull()?.second ?: Direction.ASCENDING

        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in effectiveOrders) {
                val c = FirestoreValues.compare(valueOf(a.second, field), valueOf(b.second, field))
                if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
            }
            val c = a.first.substringAfterLast('/').compareTo(b.first.substringAfterLast('/'))
            if (idDirection == Direction.DESCENDING) -c else c
        }

        var rows = FirestoreStore.children(collectionPath)
            .filter { (_, data) -> filters.all { it.matches(data) } }
            // orderBy leaves out documents that lack the field
            .filter { (_, data) -> effectiveOrders.all { FirestoreValues.lookup(data, it.first) !== FirestoreValues.MISSING } }
            .sortedWith(comparator)
        // A cursor snapshot of a document that does not exist is treated as an empty document
        // here; the real startAfter throws IllegalArgumentException for it.
        startAfterSnapshot?.let { cursor ->
            val key = cursor.reference.path to (cursor.values ?: emptyMap())
            rows = rows.filter { comparator.compare(it, key) > 0 }
        }
        limitCount?.let { rows = rows.take(it.toInt()) }
        return QuerySnapshot(rows.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }

    private fun valueOf(data: Map<String, Any?>, field: String): Any? =
        FirestoreValues.lookup(data, field).let { if (it === FirestoreValues.MISSING) null else it }
}
