/*
 * Runs when the Firestore delete of a post finishes. On success it deletes the post's stored image
 * if there is one, shows a toast, drops the item from the fragment's list and refreshes the
 * adapter. On failure nothing happens. The post is found through the confirm listener's parent, so
 * the image lookup and the removal use the same position.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.obsatia.drawingdiary.R

class DeleteCompleteListener(
    private val confirm: DeleteConfirmDialogListener
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            if (!confirm.parent.adapter.fragment.contentDTOs[confirm.parent.position].imageUrl.isNullOrBlank()) {
                val photoRef = confirm.parent.adapter.fragment.storage!!
                    .getReferenceFromUrl(
                        confirm.parent.adapter.fragment.contentDTOs[confirm.parent.position].imageUrl!!
                    )
                confirm.parent.adapter.onDeleteFile(photoRef)
            }
            if (confirm.parent.adapter.fragment.activity != null) {
                Toast.makeText(
                    confirm.parent.adapter.fragment.activity!!,
                    confirm.parent.adapter.fragment.activity!!.getString(R.string.delete_complete),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The item is removed before the refresh so the adapter redraws without it, and every
            // later item shifts down by one.
            confirm.parent.adapter.fragment.contentDTOs.removeAt(confirm.parent.position)
            if (confirm.parent.adapter.fragment.activity != null) {
                confirm.parent.adapter.fragment.activity!!.runOnUiThread {
                    confirm.parent.adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
