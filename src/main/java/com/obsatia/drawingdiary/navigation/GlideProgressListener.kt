/*
 * Glide listener that hides the loading spinners once an image is ready: the list-wide spinner in
 * the fragment view and the spinner inside this item. Returning false from both callbacks lets
 * Glide still put the image or the error drawable on the target itself.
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

class GlideProgressListener (private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val itemView: View?) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        // On failure both spinners stay visible.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

        val progressBar =(adapter.fragment.requireView().findViewById(R.id.progress_bar_from_drawinglist) as AVLoadingIndicatorView?)
        progressBar?.visibility = View.GONE
        itemView!!.findViewById<AVLoadingIndicatorView>(R.id.progress_bar).visibility = View.GONE
        return false
    }

}
