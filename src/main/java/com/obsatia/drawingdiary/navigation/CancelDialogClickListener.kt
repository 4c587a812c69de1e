/*
 * Cancels whichever dialog was clicked so its cancel handling runs; a null dialog is ignored.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

internal object CancelDialogClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }


}
