/*
 * A shared dialog button listener that does nothing, so the button only closes the dialog.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog : DialogInterface?, which : Int) {
        // No operation
    }
}
