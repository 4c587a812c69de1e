/*
 * Builds a favorite alarm from the current user to destinationUid about post docId. It stores the
 * alarm as a new document in "alarms" and asks the fragment's FcmPush to deliver it as a push.
 */
package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserFavoriteAlarm(private val adapter: UserFragment.UserFragmentRecyclerViewAdapter, private val destinationUid: String, private val docId: String, private val userId: String?) {
    fun send() {
        val alarmDTO = AlarmDTO()
        alarmDTO.destinationUid = destinationUid
        alarmDTO.uid = adapter.fragment.currentUserUid
        // FcmPush looks up kind 0 under the "favorite" key of the receiver's alarm settings.
        alarmDTO.kind = 0
        alarmDTO.timestamp = System.currentTimeMillis()
        alarmDTO.docId = docId
        // getString needs an attached fragment, so a fixed message is used when there is no
        // activity.
        alarmDTO.message = if(adapter.fragment.activity != null) {userId + adapter.fragment.getString(R.string.alarm_favorite)} else { userId + "님이 좋아요를 눌렀습니다."}
        // document() with no id makes a new random id, so each call adds another alarm, even for a
        // post already favorited.
        FirebaseFirestore.getInstance().collection("alarms").document().set(alarmDTO)

        // Runs in a coroutine so send() returns without waiting; the Firestore write above is not
        // awaited either.
        GlobalScope.launch {
            // With no FcmPush on the fragment, ?. skips the push, and the stored alarm is the only
            // record.
            adapter.fragment.fcmPush?.sendMessage(alarmDTO, "알림 메세지입니다.")
        }
    }
}
