/*
 * Closes the introduction dialog with no further action when Cancel is pressed.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object IntroduceDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
