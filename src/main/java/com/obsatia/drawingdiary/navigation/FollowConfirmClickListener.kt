/*
 * Disables the follow button, then asks MainActivity to follow or unfollow, passing the fragment's
 * target uid, its current follow state and its own uid.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.widget.Button
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class FollowConfirmClickListener(private val activity: MainActivity, private val listener: FollowClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (listener.fragment.fragmentView != null) {
            // While the button is disabled, further taps cannot send another request.
            listener.fragment.fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.isEnabled = false
        }
        activity.requestFollow(
            listener.fragment.destinationUid,
            listener.fragment.isFollowing,
            listener.fragment.currentUserUid
        )
    }

}
