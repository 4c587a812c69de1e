/*
 * Dialog click handler that cancels the dialog and expects a non-null dialog.
 */
package com.obsatia.drawingdiary

import android.content.DialogInterface

object RefreshDrawingListClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
