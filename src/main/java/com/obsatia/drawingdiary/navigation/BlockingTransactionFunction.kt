/*
 * apply runs inside a Firestore runTransaction. It reads the stored users document, toggles one
 * entry of its blockings and writes the document back. Only then does it copy the result into
 * followDTO, which BlockingTransactionSuccessListener reads to label the button.
 */
package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.FollowDTO

/**
 * Toggles destinationUid in the blockings of users/<currentUserUid>, as UserFragment.requestBlock
 * does, but on the stored document. followDTO is the profile's copy of that document; it gets the
 * same blockings so the list filter and the button label follow at once.
 */
class BlockingTransactionFunction(
    private val currentUserUid: String?,
    private val destinationUid: String,
    private val followDTO: FollowDTO?
) : Transaction.Function<Unit> {

    override fun apply(transaction: Transaction) {
        // currentUserUid must be non-null.
        val tsDoc = FirebaseFirestore.getInstance().collection("users").document(currentUserUid!!)
        // The read comes before the write, as Firestore transactions require; a missing document
        // starts from an empty FollowDTO.
        val storedDTO = transaction.get(tsDoc).toObject(FollowDTO::class.java) ?: FollowDTO()

        // Example: blockings {a: true} with count 1 and destinationUid a gives count 0 with a
        // removed; destinationUid b gives count 2 with b added.
        if (storedDTO.blockings.containsKey(destinationUid)) {
            //차단 취소
            storedDTO.blockingCount = storedDTO.blockingCount - 1
            storedDTO.blockings.remove(destinationUid)
        } else {
            //차단
            storedDTO.blockingCount = storedDTO.blockingCount + 1
            storedDTO.blockings[destinationUid] = true
        }

        transaction.set(tsDoc, storedDTO)

        // Firestore may run apply again on contention; each run overwrites followDTO, so it holds
        // the values of the last attempt.
        followDTO?.blockingCount = storedDTO.blockingCount
        followDTO?.blockings?.clear()
        followDTO?.blockings?.putAll(storedDTO.blockings)
    }
}
