/*
 * Handles the delete dialog's negative button by doing nothing, so the dialog just closes.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object DeleteCancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // Nothing
    }
}
