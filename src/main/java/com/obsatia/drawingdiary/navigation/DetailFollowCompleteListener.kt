/*
 * Fills in the author name on a drawing row once the author's user document has loaded. The name
 * is cached in the fragment's mapUserId, and that same map is assigned to MainActivity's
 * mapUserId. The name is then written to the row and the follow button is shown. If the fragment's
 * followings already contain the author, the name gets a trailing asterisk and the button is
 * hidden again. A failed load changes nothing.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class DetailFollowCompleteListener (
    private val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    private val destinationUid: String?,
    private val viewHolder: View
) : OnCompleteListener<DocumentSnapshot?> {

    override fun onComplete(task: Task<DocumentSnapshot?>) {
        if(task.isSuccessful) {
            val userName: String? = task.result!!["userId"] as String?
            // An author without a userId record shows no name.
            adapter.fragment.mapUserId[destinationUid] = userName ?: ""
            if(adapter.fragment.activity != null){
                (adapter.fragment.activity as MainActivity).mapUserId = adapter.fragment.mapUserId
            }
            viewHolder.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = adapter.fragment.mapUserId[destinationUid]
            viewHolder.findViewById<TextView>(R.id.tv_follow).visibility = View.VISIBLE
            // Already followed: mark the name and hide the follow button
            if(!adapter.fragment.getFollowings().isNullOrEmpty() && adapter.fragment.getFollowings()?.keys?.contains(destinationUid)!!){
                viewHolder.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = adapter.fragment.mapUserId[destinationUid] + "*"
                viewHolder.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
            }

        }
    }
}
