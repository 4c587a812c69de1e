/*
 * Handles the fetched userId document for uid, then writes the record back to the userId
 * collection under the same uid. A new user gets the text before the @ in their email as userId
 * and a default introduction, and is sent to the user ID edit screen. An existing user keeps the
 * stored userId, and versionCode, uid and the access timestamp are refreshed. In both branches
 * activity.userId is set before the write.
 */
package com.obsatia.drawingdiary

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.model.UserIdDTO

class UserIdCheckListener(
    private val uid: String,
    private val activity: MainActivity
) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        // A failed read does nothing, so activity.userId and the stored document stay unchanged.
        if (!task.isSuccessful) return
        val storedUserIdDTO = task.result!!.toObject(UserIdDTO::class.java)
        if (storedUserIdDTO == null) {
            //null일때 유저아이디가 없을 경우 uid및 유저아이디 만들어서 등록

            //유저아이디가 null인 경우 즉 처음 가입한 회원인경우 유저아이디 편집화면으로 들어가게 한다
            var email = activity.user!!.email
            // Only the part before the first @ is used as the starting userId.
            var emailParts = email!!.split("@").toTypedArray()
            activity.userId = emailParts[0]
            var userIdDTO = UserIdDTO()
            userIdDTO.userId = activity.userId
            userIdDTO.uid = uid
            userIdDTO.versionCode = activity.versionCode
            userIdDTO.timestampforaccess = System.currentTimeMillis()
            userIdDTO.introduce = "저는 " + activity.userId + " 입니다."

            activity.firestore?.collection("userId")?.document(uid)?.set(userIdDTO)
            // The edit screen opens as soon as set is issued, without waiting for the write to
            // complete.
            activity.onShowEditUserId()
        } else {
            activity.userId = storedUserIdDTO.userId
            // Fills a default introduction only when the stored one is null or empty, so text the
            // user wrote is kept.
            if (storedUserIdDTO.introduce.isNullOrEmpty()) {
                storedUserIdDTO.introduce = "저는 " + activity.userId + " 입니다."
            }
            storedUserIdDTO.versionCode = activity.versionCode
            storedUserIdDTO.uid = uid
            storedUserIdDTO.timestampforaccess = System.currentTimeMillis()
            activity.firestore?.collection("userId")?.document(uid)?.set(storedUserIdDTO)
        }
    }
}
