/*
 * Closes the user id dialog with no further action when Cancel is pressed.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object UserIdDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
