/*
 * Hands the tapped post's data object to the adapter's onSetLatestContent; signed-out users are
 * sent to login instead.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.LoginActivity

class SetLatestContentClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            // The object is looked up by position at tap time, so a shifted list gives a different
            // post.
            adapter.onSetLatestContent(adapter.fragment.contentDTOs[position])
        }
    }
}
