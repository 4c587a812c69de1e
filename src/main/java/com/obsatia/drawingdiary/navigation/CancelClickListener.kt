/*
 * Stateless dialog button handler that only cancels its dialog.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
