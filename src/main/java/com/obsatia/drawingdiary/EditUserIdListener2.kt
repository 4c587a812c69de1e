/*
 * Dialog click handler with an empty onClick, so a click does nothing.
 */
package com.obsatia.drawingdiary

import android.content.DialogInterface

object EditUserIdListener2 : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
