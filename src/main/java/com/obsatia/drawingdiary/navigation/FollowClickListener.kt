/*
 * Opens a confirm dialog before a follow change. OK passes the host MainActivity and this listener
 * to FollowConfirmClickListener, which sends the request; Cancel just closes the dialog.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class FollowClickListener(val fragment: UserFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (fragment.activity != null) {
            // The host is cast to MainActivity here because the confirm step calls requestFollow
            // on it.
            val act = fragment.activity as MainActivity
            val context = fragment.context!!

            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.txt_load_ads_for_follow_subs)
            builder.setPositiveButton(
                android.R.string.ok,
                FollowConfirmClickListener(act, this)
            )
            builder.setNegativeButton(
                android.R.string.cancel,
                FollowDialogCancelListener
            )
            builder.show()
        }
    }
}
