/*
 * Ends the user id change after the record write. On success it shows the new id, stores it both
 * as the fragment's shown id and in its uid-to-id map, shows a toast, and refreshes the list
 * through AdapterRefreshRunnable on the UI thread.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.obsatia.drawingdiary.R

class UserIdWriteCompleteListener(val queryListener: UserIdQueryCompleteListener) :
    OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            val fragment = queryListener.clickListener.fragment
            val textView =
                fragment.fragmentView!!.findViewById<TextView>(R.id.account_tv_userId)
            textView.text = queryListener.newUserId
            fragment.destinationUserUserId = queryListener.newUserId
            // The map entry is keyed by destinationUid, so rows looked up by that uid show the new
            // id after the refresh.
            fragment.mapUserId[fragment.destinationUid!!] = queryListener.newUserId

            if (fragment.activity != null) {
                Toast.makeText(
                    fragment.activity!!,
                    fragment.activity!!.getString(R.string.validation_userId_true), Toast.LENGTH_LONG
                ).show()
                // The refresh is posted only when the activity exists, and only after the toast.
                fragment.activity!!.runOnUiThread(AdapterRefreshRunnable(this))
            }
        } else {
            // The id was not saved: the record keeps the shown id, and the error is shown.
            queryListener.clickListener.fragment.userIdDTO?.userId = queryListener.clickListener.fragment.destinationUserUserId
            queryListener.clickListener.fragment.onAlertError(queryListener.clickListener.categoryEditText)
        }
    }
}
