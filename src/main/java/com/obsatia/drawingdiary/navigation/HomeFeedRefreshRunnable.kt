/*
 * Runnable that ends a home feed load: it rebinds all rows of the DrawingListFragment adapter,
 * then hides the spinner and makes the swipe-refresh list visible. It touches views and must run
 * on the main thread.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obsatia.drawingdiary.R
import com.wang.avi.AVLoadingIndicatorView

/**
 * Refresh the list, then swap the loading indicator for the list; view!! throws once the
 * fragment's view is gone.
 */
class HomeFeedRefreshRunnable(private val adapter : DrawingListFragment.DetailRecyclerViewAdapter) : Runnable{
    override fun run() {
        // The adapter is refreshed before the visibility swap, so the list appears already filled.
        adapter.notifyDataSetChanged()
        adapter.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_drawinglist)?.visibility = View.GONE
        adapter.fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout)?.visibility = View.VISIBLE
    }
}
