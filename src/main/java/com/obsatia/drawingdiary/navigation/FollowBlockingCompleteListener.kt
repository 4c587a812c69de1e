/*
 * Handles the read of the current user's follow document. It stores the parsed FollowDTO on the
 * fragment, labels the blocking button as unblock when destinationUid is in the blockings map, and
 * then builds the list adapter and attaches it to the account RecyclerView. The scroll listener it
 * attaches loads more content when the list settles on its last item. On a failed read it only
 * logs the error, so no adapter is set.
 */
package com.obsatia.drawingdiary.navigation

import android.util.Log
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.FollowDTO
import com.wang.avi.AVLoadingIndicatorView

internal class FollowBlockingCompleteListener(private val fragment: UserFragment): OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            val snapshot = task.result

            if (snapshot != null) {
                fragment.followDTO = snapshot.toObject(FollowDTO::class.java)
                if (fragment.followDTO != null) {
                    if (fragment.followDTO?.blockings!!.containsKey(fragment.destinationUid)) {
                        fragment.fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setText(R.string.txt_unblocking)
                    }
                } else {
                    // A missing or unparsable document becomes an empty FollowDTO, so followDTO is
                    // non-null from here on.
                    fragment.followDTO = FollowDTO()
                }
                // A new adapter is created on every successful read and replaces any adapter
                // already on the list.
                fragment.adapter = fragment.UserFragmentRecyclerViewAdapter(fragment.mGlideRequestManager)
                fragment.fragmentView?.findViewById<RecyclerView>(R.id.account_recyclerview)?.adapter = fragment.adapter
                fragment.fragmentView?.findViewById<RecyclerView>(R.id.account_recyclerview)?.addOnScrollListener(object: RecyclerView.OnScrollListener() {

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        // More content loads only once scrolling stops.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            val lastPosition: Int? = fragment.lastPosition
                            val lastIndex: Int = fragment.contentDTOs.size -1
                            if (lastPosition != null) {
                                // More content loads only when lastPosition equals the index of
                                // the final loaded item. With 20 items, lastIndex is 19 and only a
                                // lastPosition of 19 triggers the load; a null lastPosition never
                                // does.
                                if (lastPosition == lastIndex) {
                                    // The bottom progress bar lives on the activity, so it is
                                    // skipped while the fragment is detached, but the load still
                                    // runs.
                                    if (fragment.activity != null) {
                                        (fragment.activity as MainActivity).findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom).visibility = View.VISIBLE
                                    }

                                    fragment.adapter!!.getMoreContents()
                                }
                            }
                        }
                    }

                })
            }
        }

        task.addOnFailureListener {
            Log.d("addOnFailureListener", it.message)
        }

    }

}
