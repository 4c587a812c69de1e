/*
 * Closes the block dialog without any further action when Cancel is pressed.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object BlockDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
