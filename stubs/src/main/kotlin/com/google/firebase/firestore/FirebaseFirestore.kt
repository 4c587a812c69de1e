// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore): entry point of
// the small in-memory document database (FirestoreStore). One instance per process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.obsatia.stubs.MainThread

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    /** Runs [updateFunction] on the main thread after this call returns; its writes are applied together when it returns. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> {
        val source = TaskCompletionSource<TResult>()
        MainThread.post {
            try {
                val transaction = Transaction(this)
                // The function is called exactly once. The real runTransaction runs it off the
                // main thread and reruns it when a document it read changes.
                val result = updateFunction.apply(transaction)
                FirestoreStore.writeAll(transaction.writes)
                source.setResult(result)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** For tests only: empties the database and drops every snapshot listener. */
        @JvmStatic
        fun resetForTests() = FirestoreStore.clear()
    }
}

/** A Task completed on the main thread after the current call returns. */
internal fun <T> postedTask(value: T): Task<T> {
    val source = TaskCompletionSource<T>()
    MainThread.post { source.setResult(value) }
    return source.task
}
