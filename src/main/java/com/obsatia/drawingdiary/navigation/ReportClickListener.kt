/*
 * Asks a signed-in user to confirm reporting a post, and on "yes" passes the position to the
 * adapter's warning handler; signed-out users go to login.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.R

class ReportClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            // context!! throws if the fragment is detached when the tap arrives.
            val builder = AlertDialog.Builder(adapter.fragment.context!!)
            builder.setTitle(adapter.fragment.getString(R.string.app_name))
            builder.setMessage("해당 게시물을 신고할까요?")
            builder.setPositiveButton("네", object : DialogInterface.OnClickListener {
                override fun onClick(dialog : DialogInterface?, which : Int) {
                    // Posts whose author is developerUid are never passed on; confirming just
                    // closes the dialog.
                    if (adapter.fragment.contentDTOs[position].uid != adapter.fragment.developerUid) {
                        adapter.onWarningEvent(position)
                    }
                }
            })
            // "No" closes the dialog and does nothing else.
            builder.setNegativeButton("아니오", NoOpDialogClickListener)
            builder.show()
        }
    }
}
