/*
 * Sets up the screen for the alarm view: shows the support action bar with an up arrow and hides
 * the bottom navigation bar.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class AlarmActionBarRunnable (private val activity: MainActivity) : Runnable{
    override fun run() {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.show()
        val bottomNavigationView =
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        // GONE, not INVISIBLE, so the bar also gives up its layout space.
        bottomNavigationView.visibility = View.GONE
    }

}
