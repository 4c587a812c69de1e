// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage): a path in the
// local storage folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.obsatia.stubs.MainThread
import java.io.File

class StorageReference internal constructor(path: String) {

    /** Path without leading or trailing slash ("images/a.png"); "" is the root. */
    internal val relativePath: String = path.split('/').filter { it.isNotEmpty() }.joinToString("/")

    internal val file: File get() = File(FirebaseStorage.folder, relativePath)

    /**
     * An empty pathString gives back this same path here, while Firebase throws
     * IllegalArgumentException for an empty child name.
     */
    fun child(pathString: String): StorageReference =
        StorageReference(if (relativePath.isEmpty()) pathString else "$relativePath/$pathString")

    /** Copies the file or content behind [uri] into the storage folder. */
    fun putFile(uri: Uri): UploadTask = UploadTask(this, uri)

    /** A file: Uri of the stored file with its upload's token; fails if nothing is stored here. */
    val downloadUrl: Task<Uri>
        get() = answer {
            if (!file.isFile) throw StorageException("Object does not exist at location.")
            val token = FirebaseStorage.tokens[relativePath]
            if (token == null) Uri.fromFile(file)
            else Uri.fromFile(file).buildUpon().appendQueryParameter("alt", "media").appendQueryParameter("token", token).build()
        }

    fun delete(): Task<Void> = answer<Void?> {
        if (!file.isFile) throw StorageException("Object does not exist at location.")
        file.delete()
        FirebaseStorage.tokens.remove(relativePath)
        null
    } as Task<Void>

    private fun <T> answer(block: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        MainThread.post {
            try {
                source.setResult(block())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    override fun equals(other: Any?) = other is StorageReference && other.relativePath == relativePath
    override fun hashCode() = relativePath.hashCode()
    override fun toString() = "gs://stand-in/$relativePath"
}
