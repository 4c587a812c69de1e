// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore): get, set,
// delete and snapshot listeners on one document of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, path + "/" + collectionPath.trim('/'))

    internal fun snapshotNow(): DocumentSnapshot = DocumentSnapshot(this, FirestoreStore.read(path))

    fun get(): Task<DocumentSnapshot> = postedTask(snapshotNow())

    /** Replaces the whole document with [data] (a Map or an app object, mapped by property name). */
    fun set(data: Any): Task<Void> {
        // The data is mapped through Gson by field name, so Firestore annotations such as
        // @PropertyName, @Exclude and @ServerTimestamp have no effect here, unlike with the real
        // mapper.
        FirestoreStore.write(path, FirestoreValues.toDocument(data))
        return postedTask(null as Void?) as Task<Void>
    }

    fun delete(): Task<Void> {
        FirestoreStore.write(path, null)
        return postedTask(null as Void?) as Task<Void>
    }

    /** Fires once after registration, then after every write that changes this document, until removed. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        var delivered: Any? = Unit
        val registration = SnapshotRegistration({ it == path }) {
            val snapshot = snapshotNow()
            if (snapshot.values != delivered) {
                delivered = snapshot.values
                listener.onEvent(snapshot, null)
            }
        }
        FirestoreStore.register(registration)
        return registration
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}
