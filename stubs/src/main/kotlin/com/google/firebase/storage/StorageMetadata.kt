// Stand-in for com.google.firebase.storage.StorageMetadata (firebase-storage). The app reads its
// reference both as `metadata.reference` and as `getReference()`, so both forms exist.
package com.google.firebase.storage

/**
 * This holds only the reference, while Firebase's metadata also carries the name, size and content
 * type.
 */
class StorageMetadata internal constructor(reference: StorageReference?) {

    @get:JvmName("referenceProperty")
    val reference: StorageReference? = reference

    fun getReference(): StorageReference? = reference
}
