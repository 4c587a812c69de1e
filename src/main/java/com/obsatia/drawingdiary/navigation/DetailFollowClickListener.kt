/*
 * Handles a tap on a drawing's follow control. With no signed-in user it opens the login screen.
 * Otherwise it asks for confirmation in a dialog whose OK button goes to
 * DetailFollowDialogClickListener, which gets the current follow state, the hosting activity and
 * this listener, and reads this listener's adapter, target uid and row view.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class DetailFollowClickListener (
    val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    val destinationUid: String?,
    val viewHolder: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        if(adapter.fragment.activity != null){
            var activity = adapter.fragment.activity as MainActivity

            if(adapter.fragment.currentUserUid == null){
                val intent = Intent(adapter.fragment.activity as Context, LoginActivity::class.java)
                adapter.fragment.startActivity(intent)
            } else {
                // This is null when the fragment has no following list, and then the OK button
                // does nothing.
                val isFollowing: Boolean? = adapter.fragment.getListFollowings()?.contains(destinationUid)
                //Show AlertDialog before loading ads for following
                val builder = AlertDialog.Builder(adapter.fragment.context!!)
                builder.setTitle(R.string.txt_load_ads_for_follow_subs)
                builder.setPositiveButton(android.R.string.ok,DetailFollowDialogClickListener(
                    isFollowing, activity, this@DetailFollowClickListener
                ))
                builder.setNegativeButton(android.R.string.cancel, DetailFollowCancelListener)
                builder.show()
            }
        }
    }
}
