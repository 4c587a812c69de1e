/*
 * Cancels the dialog whose button was pressed, whatever button index it gets.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

 object DetailFollowCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
