/*
 * Failure handler of the storage delete for a removed post. It writes the exception's message at
 * debug level under UserFragment's TAG and changes nothing else.
 */
package com.obsatia.drawingdiary.navigation

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

/**
 * Failures to delete a post's stored picture are only logged, like LogFailureListener.
 */
class DeleteFileFailureListener(private val adapter: UserFragmentRecyclerViewAdapter) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d(adapter.fragment.TAG, exception.message)
    }

}
