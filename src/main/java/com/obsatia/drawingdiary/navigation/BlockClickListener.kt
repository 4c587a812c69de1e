/*
 * Handles a click by asking the user, in a dialog, whether to go ahead with blocking. OK hands off
 * to BlockConfirmClickListener, which calls the fragment's requestBlock; Cancel only closes the
 * dialog.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class BlockClickListener(val fragment: UserFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (fragment.activity != null) {
            // The host activity is cast to MainActivity; a detached fragment, whose activity is
            // null, is skipped by the check above.
            val act = fragment.activity as MainActivity
            if (act != null) {
                // The activity check has passed, so the fragment is attached and its context is
                // taken as non-null.
                val context = fragment.context!!

                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.txt_load_ads_for_block_subs)
                builder.setPositiveButton(
                    android.R.string.ok,
                    BlockConfirmClickListener(this)
                )
                builder.setNegativeButton(
                    android.R.string.cancel,
                    BlockDialogCancelListener
                )
                builder.show()
            }
        }
    }
}
