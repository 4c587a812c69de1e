/*
 * Completion handler for the read of one post's comments subcollection in UserFragment's list. It
 * stores the number of comment documents in the fragment's commentSize map, then redraws the list
 * so the row can show the count.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

class CommentSizeCompleteListener(private val  adapter: UserFragment.UserFragmentRecyclerViewAdapter, private val docId: String) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        // Posts with no comments get no entry, so every stored count is at least 1.
        if(task.isSuccessful && task.result!!.documents.size > 0) {
            // The first count stored for a docId is kept; later results never overwrite it.
            if (!adapter.fragment.commentSize.containsKey(docId)) {
                adapter.fragment.commentSize.put(docId, task.result!!.documents.size)
                // When the fragment has no activity there is no redraw, but the count stays stored
                // for the next bind.
                adapter.fragment.activity?.runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
