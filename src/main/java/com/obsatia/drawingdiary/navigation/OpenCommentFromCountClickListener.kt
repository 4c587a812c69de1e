package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.LoginActivity
import kotlin.jvm.internal.Ref

/**
 * Same flow as OpenCommentClickListener, attached to the comment count. The Ref's element is read
 * only when clicked.
 */
class OpenCommentFromCountClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int, private val destinationUid: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            adapter.onLoadCommentActivity(position, destinationUid.element)
        }
    }
}
