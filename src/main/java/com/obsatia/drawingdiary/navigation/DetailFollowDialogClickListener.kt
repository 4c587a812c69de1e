/*
 * Runs the follow when OK is pressed in the confirmation dialog. If a follow state was found, it
 * hides the row's follow button and marks the target uid as followed in the fragment's followDTO.
 * It then runs FollowTransactionFunction as a Firestore transaction on the current user's document
 * in users, and passes the uid, state and current uid to MainActivity.requestFollow.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class DetailFollowDialogClickListener(
    val isFollowing: Boolean?,
    val activity: MainActivity,
    val owner: DetailFollowClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if(isFollowing != null) {
            owner.viewHolder.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
            owner.adapter.fragment.followDTO?.followings?.put(owner.destinationUid!!, true)
            owner.adapter.fragment.firestore?.runTransaction(FollowTransactionFunction(owner.adapter.fragment.firestore?.collection("users")?.document(owner.adapter.fragment.currentUserUid!!), owner.adapter.fragment.currentUserUid!!, owner.destinationUid!!))
            activity.requestFollow(
                owner.destinationUid,
                isFollowing,
                owner.adapter.fragment.currentUserUid
            )
        }
    }
}
