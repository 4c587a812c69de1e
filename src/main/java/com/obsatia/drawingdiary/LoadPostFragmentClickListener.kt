/*
 * Dialog click handler whose onClick is empty, so any button press runs nothing.
 */
package com.obsatia.drawingdiary

import android.content.DialogInterface

object LoadPostFragmentClickListener : DialogInterface.OnClickListener{
   override fun onClick(dialog: DialogInterface?, which: Int) {
   }
}
