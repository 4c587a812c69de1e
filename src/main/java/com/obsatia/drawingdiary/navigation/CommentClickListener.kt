package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter
import kotlin.jvm.internal.Ref

class CommentClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int,
    private val destinationUid: Ref.ObjectRef<String>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Uses the ref's value at click time, not when the listener was made.
        adapter.onLoadCommentActivity(position, destinationUid.element)
    }
}
