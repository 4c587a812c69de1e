/*
 * On a dialog click, queries drawingdiaries for documents whose hashTagField is above zero, sorted
 * highest first and limited to three. It then hands the pending task to the adapter.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class QueryDialogClickListener (private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val hashTagField: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        val queryTask = adapter.fragment.firestore?.collection("drawingdiaries")?.whereGreaterThan(hashTagField, 0)?.orderBy(hashTagField, Query.Direction.DESCENDING)?.limit(3)?.get()
        adapter.onLoadQuery(queryTask)
    }

}
