/*
 * Handles a finished query for a further page of posts, with the same visibility filter and list
 * updates as the first-page load. It acts on any completed task: the loaded flag is set and the
 * bottom progress bar is hidden before success is checked. A failed query therefore still ends the
 * loading state, adds nothing and refreshes the adapter.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.wang.avi.AVLoadingIndicatorView

class MoreContentsListener(private val adapter: UserFragment.UserFragmentRecyclerViewAdapter) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isComplete) {
            adapter.fragment.isLoadedComplete = true

            // Skipped when the fragment is detached; the bar is looked up in the activity's
            // layout, not the fragment's.
            if (adapter.fragment.activity != null) {
                (adapter.fragment.activity as MainActivity).findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom).visibility = View.INVISIBLE
            }

            if (task.isSuccessful) for (snapshot in task.result!!.documents) {
                val item = snapshot.toObject(ContentDTO::class.java)!!

                val timestampfordeny = item.timestampfordeny ?: 0L

                if (adapter.fragment.destinationUid != null && adapter.fragment.destinationUid == adapter.fragment.currentUserUid) {
                    adapter.fragment.contentDTOs.add(item)
                    adapter.getCommentSize(item.docId)
                } else if (timestampfordeny < System.currentTimeMillis() && item.denyCount < 2
                    && !adapter.fragment.followDTO?.blockings?.containsKey(item.uid)!!) {
                    adapter.fragment.contentDTOs.add(item)
                    adapter.getCommentSize(item.docId)
                }
                // Updated for every document, kept or not.
                adapter.fragment.lastSnapshot = snapshot
            }
            adapter.fragment.activity?.runOnUiThread {
                adapter.notifyDataSetChanged()
            }
        }
    }
}
