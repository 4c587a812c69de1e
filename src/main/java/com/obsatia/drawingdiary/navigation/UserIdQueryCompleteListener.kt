package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

/**
 * Second step of a userId change. The id is saved only if no userId document already holds it.
 */
class UserIdQueryCompleteListener(val clickListener: UserIdSaveClickListener, val newUserId: String) :
    OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        // An empty result means the id is free. Any match, including the user's own current id,
        // or a failed query shows the error.
        if (task.isSuccessful && task.result!!.isEmpty) {
            if (clickListener.fragment.userIdDTO != null) {
                clickListener.fragment.userIdDTO!!.userId = newUserId
                clickListener.fragment.firestore?.collection("userId")!!.document(clickListener.fragment.currentUserUid!!)
                    .set(clickListener.fragment.userIdDTO!!)
                    .addOnCompleteListener(UserIdWriteCompleteListener(this))
            }
        } else {
            clickListener.fragment.onAlertError(clickListener.categoryEditText)
        }
    }
}
