/*
 * Caches the comment count for one post from a comment query and shares that cache with the
 * activity. A count is stored only the first time a non-empty result arrives for docId. The list
 * is redrawn only in that case.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.MainActivity

class CommentSizeListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val docId: String) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if(task.isSuccessful){
            val querySnapshot = task.result!!
            // A zero count is never stored, so posts without comments stay out of the map.
            if(querySnapshot.documents.size > 0 && !adapter.fragment.commentSize.containsKey(docId)) {
                adapter.fragment.commentSize.put(docId, querySnapshot.documents.size)
                if (adapter.fragment.activity != null) {
                    val act = adapter.fragment.activity as MainActivity
                    act.commentSize = adapter.fragment.commentSize
                    act.runOnUiThread {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

}
