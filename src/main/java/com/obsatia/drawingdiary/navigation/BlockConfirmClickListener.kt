/*
 * Runs the fragment's block request when the user confirms the block dialog with OK.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface

class BlockConfirmClickListener(private val listener: BlockClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.fragment.requestBlock()
    }

}
