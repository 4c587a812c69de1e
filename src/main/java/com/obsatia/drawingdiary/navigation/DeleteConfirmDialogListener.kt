/*
 * Deletes the post's document from the drawingdiaries collection once the user confirms. If
 * firestore is null, the safe calls skip both the delete and the completion listener.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

class DeleteConfirmDialogListener(
    val parent: DeleteConfirmClickListener
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        parent.adapter.fragment.firestore
            ?.collection("drawingdiaries")
            ?.document(
                parent.adapter.fragment.contentDTOs[parent.position].docId!!
            )
            ?.delete()
            ?.addOnCompleteListener(DeleteCompleteListener(this))
    }
}
