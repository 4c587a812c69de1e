/*
 * A Glide listener that hides the drawing list's loading indicator once an image arrives; Glide
 * still handles success and failure as usual.
 */
package com.obsatia.drawingdiary.navigation

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obsatia.drawingdiary.R
import com.wang.avi.AVLoadingIndicatorView

class HideProgressRequestListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter) : RequestListener<Drawable> {
    /**
     * Returning false lets Glide carry on with its normal failure handling, and the indicator
     * stays visible.
     */
    override fun onLoadFailed(e : GlideException?, model : Any?, target : Target<Drawable>?, isFirstResource : Boolean) : Boolean {
        return false
    }

    override fun onResourceReady(resource : Drawable?, model : Any?, target : Target<Drawable>?, dataSource : DataSource?, isFirstResource : Boolean) : Boolean {
        // requireView throws IllegalStateException if the fragment has no view when the image
        // arrives.
        adapter.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_drawinglist)?.visibility = View.GONE

        return false
    }
}
