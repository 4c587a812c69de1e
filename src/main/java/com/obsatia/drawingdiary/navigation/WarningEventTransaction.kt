package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.ContentDTO

internal class WarningEventTransaction(
    val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    val tsDoc: DocumentReference?,
    val position: Int
) : Transaction.Function<Boolean> {
    /** Returns true for a new reporter, whose alarm the caller sends once the report is saved. */
    override fun apply(transaction: Transaction): Boolean {
        //Transaction 란 모든 reads가 write 보다 먼저 일어난다.

        val contentDTO = transaction.get(tsDoc!!).toObject(ContentDTO::class.java)!!
        // A repeat report by the same user leaves the counts alone, but the document is still
        // written back.
        val isNewReport = contentDTO!!.denies!!.containsKey(adapter.fragment!!.currentUserUid) == false
        if (isNewReport) {
            // 신고 되지 않았다면

            contentDTO!!.denies!![adapter.fragment!!.currentUserUid!!] = true
            // One report per user raises the count by one; a developer report adds one more,
            // which later reports keep, e.g. 3 reporters with the developer among them give 4.
            contentDTO!!.denyCount += 1
            if (adapter.fragment!!.currentUserUid == adapter.fragment!!.developerUid) {
                // 개발자가 신고하면 신고 수를 하나 더 올린다
                contentDTO!!.denyCount += 1
            }
            // 신고 확정 시각은 1시간 후로 지정
            contentDTO!!.timestampfordeny = System.currentTimeMillis() + (1000 * 60 * 60)
        }
        transaction.set(tsDoc!!, contentDTO!!)
        // RecyclerView must be refreshed on the UI thread; no refresh happens if the activity is
        // null.
        adapter.fragment!!.activity?.runOnUiThread(){
            adapter.notifyDataSetChanged()
        }
        return isNewReport
    }
}
