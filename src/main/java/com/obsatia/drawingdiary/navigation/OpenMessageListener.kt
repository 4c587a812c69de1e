/*
 * Opens the message screen once the preceding task completes, whether it succeeded or failed. It
 * passes both users' uid and user id plus docId as extras and expects a result under
 * REQUEST_MESSAGE. It then hides the user progress bar.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.obsatia.drawingdiary.R
import com.wang.avi.AVLoadingIndicatorView

internal class OpenMessageListener(private val fragment: UserFragment, private val docId: String): OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        val intent = Intent(fragment.activity, MessageActivity::class.java)
        intent.putExtra("destinationUid", fragment.destinationUid)
        // This user id is looked up in mapUserId and is null if destinationUid has no entry.
        intent.putExtra("destinationUserId", fragment.mapUserId[fragment.destinationUid!!])
        intent.putExtra("docId", docId)
        intent.putExtra("currentUserUid", fragment.currentUserUid)
        intent.putExtra("currentUserUserId", fragment.currentUserUserId)
        fragment.startActivityForResult(intent, fragment.REQUEST_MESSAGE)

        fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_user)?.visibility = View.GONE
    }


}
