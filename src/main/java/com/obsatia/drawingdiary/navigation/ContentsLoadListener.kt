/*
 * Handles a finished posts query. On success, each document becomes a ContentDTO, and the ones
 * that pass the visibility filter are added to the fragment's contentDTOs with a comment-count
 * request. The adapter is then refreshed on the UI thread and the progress bar is hidden. A failed
 * task changes nothing and leaves the progress bar showing.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.wang.avi.AVLoadingIndicatorView

class ContentsLoadListener(private val adapter: UserFragment.UserFragmentRecyclerViewAdapter) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if(task.isSuccessful) {
            for(snapshot in task.result!!.documents) {
                val item = snapshot.toObject(ContentDTO::class.java)!!

                // A missing value counts as 0, so it passes the time check below; a time still in
                // the future hides the post.
                val timestampfordeny = item.timestampfordeny ?: 0L

                // 자신의 계정일 경우 denyCount와 관계없이 출력
                if (adapter.fragment.destinationUid != null && adapter.fragment.destinationUid == adapter.fragment.currentUserUid) {
                    adapter.fragment.contentDTOs.add(item)
                    adapter.getCommentSize(item.docId)
                } else if (timestampfordeny < System.currentTimeMillis() && item.denyCount < 2
                    && !adapter.fragment.followDTO?.blockings?.containsKey(item.uid)!!) {
                    // 2개이상부터는 신고로 간주하고 출력하지 않음
                    adapter.fragment.contentDTOs.add(item)
                    adapter.getCommentSize(item.docId)
                }
                // This is set for filtered-out documents too, so it always ends on the page's last
                // document.
                adapter.fragment.lastSnapshot = snapshot
            }
            adapter.fragment.activity?.runOnUiThread {
                adapter.notifyDataSetChanged()
            }

            adapter.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_user)?.visibility = View.GONE
        }
    }
}
