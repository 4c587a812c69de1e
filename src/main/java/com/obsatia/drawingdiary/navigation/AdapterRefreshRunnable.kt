/*
 * Redraws every row of the user fragment's adapter; does nothing when the adapter is null.
 */
package com.obsatia.drawingdiary.navigation

class AdapterRefreshRunnable(private val writeListener: UserIdWriteCompleteListener) : Runnable {
    override fun run() {
        writeListener.queryListener.clickListener.fragment.adapter?.notifyDataSetChanged()
    }

}
