/*
 * Builds a report alarm from the current user to destinationUid, saves it in "alarms" under a
 * generated document id, and sends a push for it. invoke suspends until the push coroutine
 * finishes, but the Firestore write is not awaited.
 */
package com.obsatia.drawingdiary.navigation

import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class WarningAlarm(private val adapter: UserFragment.UserFragmentRecyclerViewAdapter, private val destinationUid: String
                            , private val docId: String, private val userId: String) {

    suspend operator fun invoke() {
        var dto: AlarmDTO = AlarmDTO()
        dto.destinationUid = destinationUid
        dto.uid = adapter.fragment.currentUserUid
        dto.kind = 4
        dto.timestamp = System.currentTimeMillis()
        dto.docId = docId
        var str = "${userId}님이 신고하였습니다."
        // The localized suffix is used only while the fragment is attached, because getString
        // needs a context; otherwise the built-in text stays.
        if (adapter.fragment.activity != null) {
            str = """${userId}${adapter.fragment.getString(R.string.alarm_warning)}"""
        }
        dto.message = str
        adapter.fragment.firestore!!.collection("alarms").document().set(dto)

        var job = GlobalScope.launch {
            // No push is sent when fcmPush is null.
            adapter.fragment.fcmPush?.sendMessage(dto, "신고 메세지입니다.")
        }

        job.join()
    }
}
