package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter
import kotlin.jvm.internal.Ref

class CommentCountClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int,
    private val destinationUid: Ref.ObjectRef<String>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Reads the shared ref on click, so a uid set after binding is still used.
        adapter.onLoadCommentActivity(position, destinationUid.element)
    }
}
