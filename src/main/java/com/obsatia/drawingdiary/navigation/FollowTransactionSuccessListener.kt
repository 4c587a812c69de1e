/*
 * Success callback of the following-side transaction that hands off to MainActivity for the
 * follower side. It passes the fragment's isFollowing and currentUserUid as they stand when the
 * callback fires.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnSuccessListener
import com.obsatia.drawingdiary.MainActivity

/**
 * After the following side is written, MainActivity.requestFollow writes the follower side
 * (users/<destinationUid>) and sends the follow alarm. That write brings the snapshot in
 * getFollower, which enables the follow button again.
 */
class FollowTransactionSuccessListener(private val userFragment: UserFragment, private val destinationUid: String) :
    OnSuccessListener<Unit> {

    override fun onSuccess(result: Unit?) {
        // If the fragment lost its activity before the transaction finished, the follower side is
        // not written.
        if (userFragment.activity != null) {
            (userFragment.activity as MainActivity).requestFollow(
                destinationUid,
                userFragment.isFollowing,
                userFragment.currentUserUid
            )
        }
    }
}
