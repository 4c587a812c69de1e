/*
 * Click listener that sends a signed-out user to LoginActivity and otherwise has the feed adapter
 * open comments for the row at position.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.LoginActivity

/**
 * Same flow as OpenCommentClickListener, attached to the comment count.
 */
class OpenCommentFromCountClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int, private val destinationUid: String) : View.OnClickListener {
    override fun onClick(view : View?) {
        // A null currentUserUid counts as signed out, and then the comment screen is not opened.
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            adapter.onLoadCommentActivity(position, destinationUid)
        }
    }
}
