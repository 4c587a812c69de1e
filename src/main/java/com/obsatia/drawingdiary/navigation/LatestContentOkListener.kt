/*
 * Dialog click listener that passes its stored post to the profile adapter's onSetLatestContentDB.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

/**
 * OK button of the profile's "pull to the top" dialog: re-stamps the chosen post.
 */
class LatestContentOkListener(private val adapter: UserFragmentRecyclerViewAdapter, private val contentDTO: ContentDTO) : DialogInterface.OnClickListener {
    /**
     * which is not checked, so any button this listener is attached to starts the pull.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        adapter.onSetLatestContentDB(contentDTO)
    }

}
