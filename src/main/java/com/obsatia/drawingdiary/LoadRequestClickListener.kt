/*
 * Dialog click handler with an empty onClick; clicking any button runs no code.
 */
package com.obsatia.drawingdiary

import android.content.DialogInterface

object LoadRequestClickListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
