/*
 * Loads the current user's userId document into MainActivity. It caches the userId in mapUserId
 * under uid, sets activity.userId and then calls onCheckOpenCount. A failed read, a missing
 * document, or a null or empty userId returns early, so onCheckOpenCount runs only after a
 * non-empty userId has been stored.
 */
package com.obsatia.drawingdiary

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.model.UserIdDTO

class UserIdOfCurrentUserListener(private val uid: String, private val activity: MainActivity) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (!task.isSuccessful) return
        if (!task.result!!.exists()) return
        // userIdDTO is assigned before the checks below, so it holds the document even when the
        // userId later proves empty.
        activity.userIdDTO = task.result!!.toObject(
            UserIdDTO::class.java
        )
        if (activity.userIdDTO == null) return
        if (activity.userIdDTO!!.userId.isNullOrEmpty()) return
        activity.mapUserId.put(uid, activity.userIdDTO!!.userId!!)
        activity.userId = activity.userIdDTO!!.userId!!
        activity.onCheckOpenCount()
    }
}
