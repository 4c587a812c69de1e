/*
 * Builds a favorite alarm from the current user to destinationUid, saves it under a new id in the
 * alarms collection, then sends a push message and blocks until the send ends.
 */
package com.obsatia.drawingdiary.navigation

import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun DrawingListFragment.DetailRecyclerViewAdapter.favoriteAlarm(destinationUid : String, userId: String, docId: String) = runBlocking {
    var alarmDTO = AlarmDTO()
    alarmDTO.destinationUid = destinationUid
    alarmDTO.uid = fragment.currentUserUid
    alarmDTO.kind = 0
    alarmDTO.timestamp = System.currentTimeMillis()
    alarmDTO.docId = docId
    alarmDTO.message = userId + fragment.getString(R.string.alarm_favorite)
    fragment.firestore!!.collection("alarms").document().set(alarmDTO)
    val job = GlobalScope.launch{
        fragment.fcmPush?.sendMessage(alarmDTO, "알림 메세지입니다.")
    }
    // Only the push is awaited here, and the Firestore write runs without being waited on.
    job.join()
}
