/*
 * Success handler of the storage delete started when a post is removed from UserFragment's list;
 * it writes one debug line under the fragment's TAG.
 */
package com.obsatia.drawingdiary.navigation

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

/**
 * The stored picture of a deleted post is gone. DeleteCompleteListener already told the user and
 * removed the row, so this only logs.
 */
class DeleteFileSuccessListener(private val adapter: UserFragmentRecyclerViewAdapter) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        Log.d(adapter.fragment.TAG, "deleted the stored picture")
    }

}
