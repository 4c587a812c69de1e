// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore): one document's
// data as read at one moment.
package com.google.firebase.firestore

/**
 * toObject maps through Gson here. Unlike the real mapper, it needs no no-argument constructor and
 * ignores Firestore annotations.
 */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val values: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = values != null

    /** A copy of the document's fields, or null if it does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = values?.let { FirestoreValues.toValue(it) as Map<String, Any> }

    /** The field at a (dotted) path, or null. */
    operator fun get(field: String): Any? =
        values?.let { v -> FirestoreValues.lookup(v, field).let { if (it === FirestoreValues.MISSING) null else FirestoreValues.toValue(it) } }

    /** The document mapped onto [valueType] by property name, or null if it does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = values?.let { FirestoreValues.toObject(it, valueType) }
}
