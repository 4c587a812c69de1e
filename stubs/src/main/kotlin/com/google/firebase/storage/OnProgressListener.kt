// Stand-in for com.google.firebase.storage.OnProgressListener (firebase-storage).
package com.google.firebase.storage

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
