/*
 * Runs after BlockingTransactionFunction has committed and reads the followDTO that the
 * transaction already updated, so the label matches the stored blockings.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.Button
import com.google.android.gms.tasks.OnSuccessListener
import com.obsatia.drawingdiary.R

/**
 * Enables the blocking button again and labels it from the profile's blockings.
 */
class BlockingTransactionSuccessListener(private val userFragment: UserFragment) : OnSuccessListener<Unit> {

    override fun onSuccess(result: Unit?) {
        userFragment.fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.isEnabled = true
        // A null followDTO or map counts as not blocked and gives txt_blocking.
        if (userFragment.followDTO?.blockings?.containsKey(userFragment.destinationUid) == true) {
            userFragment.fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setText(R.string.txt_unblocking)
        } else {
            userFragment.fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setText(R.string.txt_blocking)
        }
    }
}
