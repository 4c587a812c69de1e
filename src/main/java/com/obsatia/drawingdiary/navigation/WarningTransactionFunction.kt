/*
 * Firestore transaction body for a report made from the profile list. It reads the post, adds
 * currentUserUid to denies, raises denyCount, moves timestampfordeny an hour ahead and writes the
 * post back. It also asks the adapter to redraw.
 */
package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

/**
 * Reports the post at tsDoc from the profile's list, as WarningEventTransaction does for the feed.
 */
class WarningTransactionFunction(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val tsDoc: DocumentReference?,
    private val position: Int
) : Transaction.Function<Boolean> {

    /** Returns true for a new reporter, whose alarm the caller sends once the report is saved. */
    override fun apply(transaction: Transaction): Boolean {
        // If the post document is gone, !! throws inside apply, and the transaction fails without
        // writing.
        val contentDTO = transaction.get(tsDoc!!).toObject(ContentDTO::class.java)!!
        // A repeat report by the same user changes no count; the document is still written back.
        val isNewReport = !contentDTO.denies.containsKey(adapter.fragment.currentUserUid)
        if (isNewReport) {
            // 신고 되지 않았다면
            contentDTO.denies[adapter.fragment.currentUserUid!!] = true
            contentDTO.denyCount += 1
            // A report by the user matching developerUid counts twice: denyCount 3 becomes 5
            // instead of 4.
            if (adapter.fragment.currentUserUid == adapter.fragment.developerUid) {
                // 개발자가 신고하면 신고 수를 하나 더 올린다
                contentDTO.denyCount += 1
            }
            // 신고 확정 시각은 1시간 후로 지정
            contentDTO.timestampfordeny = System.currentTimeMillis() + (1000 * 60 * 60)
        }
        transaction.set(tsDoc, contentDTO)
        // The redraw is queued from inside apply, so it can run before the write commits, and it
        // is queued again each time Firestore retries the transaction.
        adapter.fragment.activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
        return isNewReport
    }
}
