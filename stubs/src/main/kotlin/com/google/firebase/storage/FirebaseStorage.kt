// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage): every bucket is one
// local folder ([folder]); download URLs are file: Uris of the stored files, with a token that each
// upload renews (as the real service does), so a new upload gets a new URL.
package com.google.firebase.storage

import android.net.Uri
import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the bucket. */
    val reference: StorageReference get() = StorageReference("")

    /** Accepts this stand-in's download URLs (file:) and gs://bucket/path URLs. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        // https download URLs of the real service are rejected here, and the bucket name of a gs:
        // URL is ignored.
        return when (uri.scheme) {
            "file" -> {
                val file = File(uri.path!!).canonicalFile
                val root = folder.canonicalFile
                require(file.path.startsWith(root.path + File.separator)) { "The storage Uri is not a file of this storage: $fullUrl" }
                StorageReference(file.path.substring(root.path.length + 1).replace(File.separatorChar, '/'))
            }
            "gs" -> StorageReference(uri.path ?: "")
            else -> throw IllegalArgumentException("The storage Uri could not be parsed.")
        }
    }

    companion object {
        private val instance = FirebaseStorage()

        /** The download token of each uploaded path, renewed by every upload to it. */
        internal val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()

        /** For tests: the local folder that holds the uploaded files (under java.io.tmpdir). */
        @JvmStatic
        val folder: File by lazy {
            File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in-" + ProcessHandleId.id).also { it.mkdirs() }
        }

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        /**
         * The url is ignored; the real call returns an instance for that bucket.
         */
        @JvmStatic
        fun getInstance(url: String): FirebaseStorage = instance

        /** For tests only: deletes every stored file. */
        @JvmStatic
        fun resetForTests() {
            folder.listFiles()?.forEach { it.deleteRecursively() }
            tokens.clear()
        }
    }
}

private object ProcessHandleId {
    val id: String = java.lang.management.ManagementFactory.getRuntimeMXBean().name.substringBefore('@')
}
