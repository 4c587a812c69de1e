/*
 * Hides MainActivity's bottom loading indicator when run, making it INVISIBLE so it keeps its
 * layout space.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.wang.avi.AVLoadingIndicatorView

class HideBottomProgressRunnable (
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        activity.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom).visibility = View.INVISIBLE
    }
}
