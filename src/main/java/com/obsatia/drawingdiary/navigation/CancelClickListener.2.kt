package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

/**
 * One shared, stateless handler. cancel() also fires the dialog's cancel listener.
 */
internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
