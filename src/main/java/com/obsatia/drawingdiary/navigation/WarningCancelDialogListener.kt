/*
 * Handles the warning dialog's negative button by doing nothing, so the dialog just closes.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object WarningCancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        // 아무 동작도 하지 않음
    }
}
