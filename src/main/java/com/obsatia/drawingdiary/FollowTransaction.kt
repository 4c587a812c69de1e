/*
 * Runs inside a Firestore transaction. It reads the follower document, adds or removes
 * currentUserUid in its followers map, and writes the document back. isFollowing is the state
 * before the click: true removes the follower, false adds one. followerCount is always recomputed
 * from the map size when the map changes.
 */
package com.obsatia.drawingdiary

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.FollowDTO

class FollowTransaction(
    var tsDocFollower: DocumentReference?,
    var isFollowing: Boolean,
    var currentUserUid: String?
) : Transaction.Function<Unit> {
    override fun apply(transaction: Transaction) {
        var followDTO = transaction.get(tsDocFollower!!).toObject(
            FollowDTO::class.java
        )
        // A missing document is created only when adding a follower, starting with a single entry.
        if (followDTO == null && !isFollowing) {
            followDTO = FollowDTO()
            followDTO.followers.put(currentUserUid!!, true)

            // The count comes from the map keys, e.g. followers {a, b} gives 2, so it matches the
            // stored entries.
            followDTO.followerCount = followDTO.followers.keys.size
            transaction.set(tsDocFollower!!, followDTO)
            return
        }

        //기존에 null값이 아닐경우 처리로직
        if (isFollowing) {
            // The key check makes a repeated unfollow leave the map and count unchanged before the
            // rewrite.
            if (followDTO!!.followers.containsKey(currentUserUid!!)) {
                //Remove Follower
                followDTO.followers.remove(currentUserUid!!)
                followDTO.followerCount = followDTO.followers.keys.size
            }
        } else {
            // The key check keeps a duplicate follow from adding another entry or changing the
            // count.
            if (!followDTO!!.followers.containsKey(currentUserUid!!)) {
                //Add Follower
                followDTO.followers.put(currentUserUid!!, true)
                followDTO.followerCount = followDTO.followers.keys.size
            }
        }
        transaction.set(tsDocFollower!!, followDTO!!)
    }
}
