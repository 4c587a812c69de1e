package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.ContentDTO
import kotlin.jvm.internal.Ref

internal class WarningEventTransaction(
    val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    val tsDoc: Ref.ObjectRef<DocumentReference?>,
    val position: Int
) : Transaction.Function<Unit?> {
    override fun apply(transaction: Transaction) {
        //Transaction 란 모든 reads가 write 보다 먼저 일어난다.

        val contentDTO = transaction.get(tsDoc.element!!).toObject(ContentDTO::class.java)!!
        // A repeat report by the same user leaves the counts alone, but the document is still
        // written back.
        if (contentDTO!!.denies!!.containsKey(adapter.fragment!!.currentUserUid) == false) {
            // 신고 되지 않았다면

            contentDTO!!.denies!![adapter.fragment!!.currentUserUid!!] = true
            // One report per user, since the count comes from the map size; a developer report
            // adds one more, e.g. 3 entries give 4.
            contentDTO!!.denyCount = contentDTO!!.denies!!.size
            if (adapter.fragment!!.currentUserUid == adapter.fragment!!.developerUid) {
                // 개발자가 신고하면 신고 수를 하나 더 올린다
                contentDTO!!.denyCount += 1
            }
            // 신고 확정 시각은 1시간 후로 지정
            contentDTO!!.timestampfordeny = System.currentTimeMillis() + (1000 * 60 * 60)
            // 신고하면 개발자에게 알람 전송
            adapter!!.warningAlarm(
                adapter.fragment!!.developerUid,
                adapter!!.fragment!!.mapUserId!![adapter!!.fragment!!.currentUserUid!!]!!,
                adapter!!.fragment!!.contentDTOs!!.get(position).docId!!
            )
        }
        transaction.set(tsDoc.element!!, contentDTO!!)
        // RecyclerView must be refreshed on the UI thread; no refresh happens if the activity is
        // null.
        adapter.fragment!!.activity?.runOnUiThread(){
            adapter.notifyDataSetChanged()
        }
    }
}
