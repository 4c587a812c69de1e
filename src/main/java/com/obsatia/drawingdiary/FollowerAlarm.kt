/*
 * Stores a follow notification of kind 2 for destinationUid in the alarms collection. It then
 * sends the notification through fcmPush and suspends until that push coroutine finishes.
 */
package com.obsatia.drawingdiary

import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.model.AlarmDTO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal suspend fun MainActivity.sendFollowerAlarm(destinationUid: String) {
    val followAlarmDTO = AlarmDTO()
    followAlarmDTO.destinationUid = destinationUid
    followAlarmDTO.uid = auth?.currentUser!!.uid
    followAlarmDTO.kind = 2
    followAlarmDTO.timestamp = System.currentTimeMillis()
    followAlarmDTO.message = userId + getString(R.string.alarm_follow)
    // The returned Task is not awaited, so the Firestore write goes ahead independently of the
    // push below.
    FirebaseFirestore.getInstance().collection("alarms").document().set(followAlarmDTO)
    val job = GlobalScope.launch {
        fcmPush?.sendMessage(followAlarmDTO, "알림 메세지입니다.")
    }
    job.join()
}
