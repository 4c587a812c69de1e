// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage): a real Task (it delegates
// to a TaskCompletionSource) whose listener methods return the UploadTask, as StorageTask's do.
// The copy is made when putFile is called; progress, then success or failure, are delivered on the
// main thread afterwards.
package com.google.firebase.storage

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.obsatia.stubs.MainThread
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executor

class UploadTask internal constructor(reference: StorageReference, uri: Uri) : Task<UploadTask.TaskSnapshot>() {

    /** The upload's state. The app reads the metadata both as `metadata` and as `getMetadata()`. */
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long, metadata: StorageMetadata?) {
        @get:JvmName("metadataProperty")
        val metadata: StorageMetadata? = metadata

        fun getMetadata(): StorageMetadata? = metadata
    }

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val delegate: Task<TaskSnapshot> = source.task
    private val progressListeners = ArrayList<OnProgressListener<TaskSnapshot>>()

    init {
        var outcome: Any
        try {
            val length = open(uri).use { input ->
                val target = reference.file
                target.parentFile?.mkdirs()
                target.outputStream().use { input.copyTo(it) }
            }
            FirebaseStorage.tokens[reference.relativePath] = java.util.UUID.randomUUID().toString()
            outcome = TaskSnapshot(length, length, StorageMetadata(reference))
        } catch (e: Exception) {
            outcome = StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", e)
        }
        MainThread.post {
            if (outcome is TaskSnapshot) {
                // Listeners get a single progress call here, with the full byte count and only on
                // success, while Firebase reports progress repeatedly as the bytes go up.
                synchronized(progressListeners) { progressListeners.toList() }.forEach { it.onProgress(outcome) }
                source.setResult(outcome)
            } else {
                source.setException(outcome as Exception)
            }
        }
    }

    private fun open(uri: Uri): InputStream =
        if (uri.scheme == null || uri.scheme == "file") FileInputStream(File(uri.path!!))
        else applicationContext().contentResolver.openInputStream(uri) ?: throw StorageException("Cannot open $uri")

    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask {
        synchronized(progressListeners) { progressListeners.add(listener) }
        return this
    }

    override fun isComplete(): Boolean = delegate.isComplete
    override fun isSuccessful(): Boolean = delegate.isSuccessful
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun getResult(): TaskSnapshot = delegate.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = delegate.getResult(exceptionType)
    override fun getException(): Exception? = delegate.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { delegate.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { delegate.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { delegate.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask =
        apply { delegate.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask =
        apply { delegate.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask =
        apply { delegate.addOnFailureListener(activity, listener) }
}
