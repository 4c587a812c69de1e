/*
 * Marks a drawing as the latest pull by setting its timestampforsort to the current time and
 * overwriting its Firestore document. The call is refused with a duplicate-UID toast when the
 * drawing's author uid equals the activity's strLatestFavoritedUID. That uid is updated on every
 * call, so two calls in a row for drawings by the same author only write the first one.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.Toast
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO

internal class SetLatestContentDBJob(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val contentDTO: ContentDTO?) {

    fun run() {
        val activity = adapter.fragment.activity as MainActivity?
        if (activity!!.strLatestFavoritedUID != contentDTO?.uid) {
            val timeStamp = System.currentTimeMillis()
            contentDTO?.timestampforsort = timeStamp
            adapter.fragment.firestore!!.collection("drawingdiaries")
                    .document(contentDTO!!.docId!!)
                    .set(contentDTO)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The listener runs after the write finishes, so the fragment may
                            // already have lost its activity. newSorting is only set when an
                            // activity is still present.
                            if (adapter.fragment.activity != null) {
                                (adapter.fragment.activity as MainActivity).newSorting = true
                            }
                        }
                        // This toast shows when the write succeeds.
                        if (task.isSuccessful) activity.runOnUiThread {
                            Toast.makeText(adapter.fragment.context, adapter.fragment.getString(R.string.txt_success_pull_drawing), Toast.LENGTH_LONG).show()
                        }
                    }
        } else activity.runOnUiThread { Toast.makeText(adapter.fragment.context, adapter.fragment.getString(R.string.txt_alert_duplicate_UID), Toast.LENGTH_LONG).show() }
        // Recorded right away, in both branches, before the write's listener fires.
        activity.strLatestFavoritedUID = contentDTO?.uid!!
    }

}
