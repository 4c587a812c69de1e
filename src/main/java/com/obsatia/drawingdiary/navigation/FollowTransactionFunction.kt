/*
 * Firestore transaction body for the following side of a follow toggle. It reads the current
 * user's follow document, flips destinationUid in its followings map, moves followingCount the
 * same way and writes the whole object back with set.
 */
package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.FollowDTO

/**
 * The following side of a follow from the profile: toggles destinationUid in the followings of
 * tsDocFollowing (users/<currentUserUid>). The follower side runs after it, in
 * FollowTransactionSuccessListener.
 */
class FollowTransactionFunction(
    private val tsDocFollowing: DocumentReference?,
    private val currentUserUid: String,
    private val destinationUid: String
) : Transaction.Function<Unit> {

    override fun apply(transaction: Transaction) {
        // Firestore requires every read in a transaction to come before its writes; toObject gives
        // null when the document does not exist.
        var followDTO = transaction.get(tsDocFollowing!!).toObject(FollowDTO::class.java)

        // No document yet: one is created with this single following, so the count starts at 1.
        if (followDTO == null) {
            followDTO = FollowDTO()
            followDTO.followingCount = 1
            followDTO.followings[destinationUid] = true

            transaction.set(tsDocFollowing, followDTO)
            return
        }

        // Whether the key is present decides the direction. With 5 followings, a present
        // destinationUid leaves 4 and removes the key; an absent one gives 6 and adds the key.
        if (followDTO.followings.containsKey(destinationUid)) {
            //팔로우 취소
            followDTO.followingCount = followDTO.followingCount - 1
            followDTO.followings.remove(destinationUid)
        } else {
            //팔로우
            followDTO.followingCount = followDTO.followingCount + 1
            followDTO.followings[destinationUid] = true
        }

        // Both changed fields go out in one set, and Firestore re-runs apply with a fresh read if
        // the document changed meanwhile.
        transaction.set(tsDocFollowing, followDTO)
    }
}
