/*
 * Shows a Play Store rating prompt when it is constructed, driven by a launch counter and a
 * reviewed flag kept in shared preferences. The dialog appears when the stored count is a multiple
 * of 5 and the user has not yet accepted. In that case the count is bumped and saved, so the same
 * value does not trigger the prompt again.
 */
package com.obsatia.drawingdiary.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * Constructing this class has a side effect: it may show an AlertDialog, so the context must be
 * able to host one.
 */
class RequestStoreReview(val context: Context, val strTitle : String) {

    var intOpenCount : Int = 0
    var isStoreReviewed : Boolean = false

    val PREFS_NAME = "com.obsatia.drawingdiary"
    val packageName = "com.obsatia.drawingdiary"

    init {

        val settings: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // A missing key reads as 1.
        intOpenCount = settings.getInt("intOpenCount", 1) //아이템의 키값
        isStoreReviewed = settings.getBoolean("isStoreReviewed", false)  //아이템의 키값

        // For example, a stored 10 shows the dialog and saves 11, so the next check with 11 shows
        // nothing.
        if ((intOpenCount % 5 == 0) && isStoreReviewed == false) {

            intOpenCount++

            //PlayStore에 별점주기 화면으로 이동하게 합니다.
            val editor = settings.edit()


            editor.putInt("intOpenCount", intOpenCount) //실행 누적값
            // commit writes synchronously before the dialog is built.
            editor.commit() //완료한다.

            val builder = AlertDialog.Builder(context)

            builder.setTitle(strTitle)

            // Only OK sets the reviewed flag for good; Cancel leaves it false, so the prompt can
            // return at a later multiple of 5.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->

                isStoreReviewed = true

                val editor2 = settings.edit()


                editor2.putBoolean("isStoreReviewed", isStoreReviewed)
                editor2.commit() //완료한다.

                var market_uri = Uri.parse("market://details?id=$packageName")

                val playstore_intent = Intent(Intent.ACTION_VIEW, market_uri)
                playstore_intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )

                // The market: URI needs a store app to handle it; if none does,
                // ActivityNotFoundException switches to the web page instead.
                try {
                    ContextCompat.startActivity(context, playstore_intent, null)
                } catch (e: ActivityNotFoundException) {
                    //인터넷 웹으로 엽니다.
                    market_uri =
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")

                    val internet_intent = Intent(Intent.ACTION_VIEW, market_uri)

                    ContextCompat.startActivity(context, internet_intent, null)
                }
            }

            builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            })
            builder.show()

        }


    }


}
