/*
 * Handles the result of reading a user's document. On success it maps the snapshot to UserIdDTO,
 * caches userId in the fragment's mapUserId under destinationUid, and shows it in the row's
 * profile text view.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class ProfileTextLoadListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val destinationUid: String,
    private val viewHolder: View
) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            val userIdDTO = task.result!!.toObject(
                UserIdDTO::class.java
            )

            // A missing document or an empty userId leaves both the cache and the text view
            // unchanged, so the row keeps the text it already had.
            if (userIdDTO != null && !userIdDTO.userId.isNullOrEmpty()) {
                adapter.fragment.mapUserId[destinationUid] = userIdDTO.userId!!
                val textView = viewHolder.findViewById<TextView>(R.id.detailviewitem_profile_textview)
                textView.text = adapter.fragment.mapUserId[destinationUid]
            }
        }
    }
}
