/*
 * Forwards a click on a row's comment control to the adapter's onLoadCommentActivity, using the
 * position and destination uid fixed when the listener was made.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class CommentClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int,
    private val destinationUid: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.onLoadCommentActivity(position, destinationUid)
    }
}
