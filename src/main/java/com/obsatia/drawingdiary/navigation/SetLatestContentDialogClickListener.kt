/*
 * Feed-side counterpart of LatestContentOkListener: on a click it calls the feed adapter's
 * onSetLatestContentDB with its stored post.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import com.obsatia.drawingdiary.model.ContentDTO

/**
 * Dialog action that re-stamps the chosen item; the button id is ignored.
 */
internal class SetLatestContentDialogClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val contentDTO: ContentDTO) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        adapter.onSetLatestContentDB(contentDTO)
    }

}
