/*
 * Shows a yes/no dialog before deleting the post at the bound position. The positive button gets a
 * DeleteConfirmDialogListener built from this listener, which later reads the adapter and position
 * back from it.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class DeleteConfirmClickListener(
    val adapter: UserFragmentRecyclerViewAdapter,
    val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(adapter.fragment.context!!)
        builder.setTitle("드로잉 다이어리")
        // The fixed title is replaced by the app_name string only while the fragment is attached
        // to an activity.
        if (adapter.fragment.activity != null)
            builder.setTitle(adapter.fragment.getString(R.string.app_name))
        builder.setMessage("정말로 삭제할까요?")
        builder.setPositiveButton("네", DeleteConfirmDialogListener(this))
        builder.setNegativeButton("아니오", DeleteCancelDialogListener)
        builder.show()
    }
}
