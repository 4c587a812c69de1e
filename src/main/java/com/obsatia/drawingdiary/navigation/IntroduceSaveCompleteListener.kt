/*
 * After the introduction write finishes, shows the saved text on the profile along with a success
 * toast. On failure it does nothing.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.obsatia.drawingdiary.R

class IntroduceSaveCompleteListener(private val listener: IntroduceSaveClickListener, private val strIntroduce: String) :
    OnCompleteListener<Void>{
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            val textView = listener.fragment.fragmentView!!.findViewById<TextView>(R.id.account_tv_introduce)
            textView.text = strIntroduce
            // The toast needs a live activity. A detached fragment still gets its text updated but
            // shows no message.
            if (listener.fragment.activity != null)
                Toast.makeText(
                    listener.fragment.activity!!, listener.fragment.activity!!.getString(
                        R.string.validation_introduce_true
                    ), Toast.LENGTH_LONG
                ).show()
        }
    }
}
