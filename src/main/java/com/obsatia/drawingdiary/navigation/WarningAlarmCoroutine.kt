/*
 * Builds a warning alarm (kind 4) from the current user to destinationUid, saves it in the
 * Firestore alarms collection, then sends it through fcmPush and suspends until that send
 * finishes.
 */
package com.obsatia.drawingdiary.navigation

import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class WarningAlarmCoroutine(
    val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    val destinationUid: String,
    val docId: String,
    val userId: String
) {
    suspend operator fun invoke() {
        var alarmDTO = AlarmDTO()
        alarmDTO.destinationUid = destinationUid
        alarmDTO.uid = adapter.fragment!!.currentUserUid
        alarmDTO.kind = 4
        alarmDTO.timestamp = System.currentTimeMillis()
        alarmDTO.docId = docId
        alarmDTO.message = userId + adapter.fragment!!.getString(R.string.alarm_warning)
        // document() without a path creates a new auto-ID document, so each call adds one more
        // alarm.
        adapter.fragment!!.firestore!!.collection("alarms").document().set(alarmDTO)

        val job = GlobalScope.launch {
            //알림 보내는 부분
            adapter.fragment!!.fcmPush?.sendMessage(alarmDTO, "신고 메세지입니다.")
        }
        job.join()
    }
}
