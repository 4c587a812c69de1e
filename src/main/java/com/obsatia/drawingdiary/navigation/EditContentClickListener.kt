/*
 * On click, looks up the post at the bound position in the fragment's list and passes it to the
 * adapter's showAlertToEditContent.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class EditContentClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val item = adapter.fragment.contentDTOs[position]
        adapter.showAlertToEditContent(item)
    }
}
