/*
 * Asks for confirmation before raising a warning on the post at the bound position. The positive
 * button calls the adapter's onWarningEvent with that position; the negative button does nothing.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class WarningClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(adapter.fragment.context!!)
        builder.setTitle("드로잉 다이어리")
        // As in the delete dialog, app_name replaces the fixed title only while the fragment is
        // attached to an activity.
        if (adapter.fragment.activity != null)
            builder.setTitle(adapter.fragment.getString(R.string.app_name))
        builder.setMessage("해당 게시물을 신고할까요?")
        builder.setPositiveButton("네"
        ) { _, _ ->
            adapter.onWarningEvent(position)
        }
        builder.setNegativeButton("아니오", WarningCancelDialogListener)
        builder.show()
    }
}
