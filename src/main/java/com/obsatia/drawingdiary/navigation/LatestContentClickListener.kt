/*
 * On click, passes the post at the bound position to the adapter's onSetLatestContent; the
 * position is fixed when the listener is created.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class LatestContentClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val item = adapter.fragment.contentDTOs[position]
        adapter.onSetLatestContent(item)
    }
}
