/*
 * Suspend action run from the profile list. Unless the post's author matches the last author
 * pulled, it stamps timestampforsort with the current time and saves the post to
 * drawingdiaries/<docId>. On success it sets MainActivity.newSorting and shows a toast; a refusal
 * gets its own toast.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.Toast
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

/**
 * Moves one of the profile's posts to the top of the sort order by overwriting timestampforsort
 * and writing the whole document back. The same author twice in a row is refused.
 */
class LatestContentDbAction(private val adapter: UserFragmentRecyclerViewAdapter, private val contentDTO: ContentDTO) {

    suspend operator fun invoke() {
        // The activity is taken once, up front, and also used inside the completion listener; the
        // !! below throws if the fragment is already detached.
        val activity = adapter.fragment.activity as MainActivity?
        if (activity!!.strLatestFavoritedUID != contentDTO.uid) {
            // The fresh millisecond stamp is larger than any stamp written earlier, which is what
            // lifts the post.
            contentDTO.timestampforsort = System.currentTimeMillis()
            // set replaces the whole document with the local contentDTO, including every field
            // besides the new stamp.
            adapter.fragment.firestore!!.collection("drawingdiaries")
                .document(contentDTO.docId!!)
                .set(contentDTO)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The activity is looked up again because the write completes later, when
                        // the fragment may no longer have one.
                        if (adapter.fragment.activity != null) {
                            (adapter.fragment.activity as MainActivity).newSorting = true
                        }
                        // runOnUiThread keeps the toast on the main thread, whatever thread
                        // delivers the listener.
                        activity.runOnUiThread {
                            Toast.makeText(activity, activity.getString(R.string.txt_success_pull_drawing), Toast.LENGTH_LONG).show()
                        }
                    }
                }
        } else activity.runOnUiThread { Toast.makeText(activity, activity.getString(R.string.txt_alert_duplicate_UID), Toast.LENGTH_LONG).show() }
        // Recorded on both paths, so the next pull of the same author is refused.
        activity.strLatestFavoritedUID = contentDTO.uid!!
    }

}
