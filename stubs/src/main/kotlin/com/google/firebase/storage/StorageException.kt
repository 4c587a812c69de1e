// Stand-in for com.google.firebase.storage.StorageException (firebase-storage).
package com.google.firebase.storage

/**
 * This carries only a message and a cause, while Firebase's StorageException also reports an error
 * code and an HTTP result code.
 */
class StorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
