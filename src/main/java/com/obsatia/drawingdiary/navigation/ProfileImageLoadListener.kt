/*
 * Shows a post author's profile picture once the fetch of their user document completes. The
 * document's "image" field is cached in the fragment's mapUserProfileImgUrl, keyed by uid. It is
 * then loaded through the fragment's Glide request manager into the row's profile image view. A
 * failed fetch or a missing field leaves the view untouched and the loading indicator showing.
 */
package com.obsatia.drawingdiary.navigation

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.R
import com.wang.avi.AVLoadingIndicatorView

class ProfileImageLoadListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val destinationUid: String, private val viewHolder: View) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            // get returns null when the document has no "image" field, and then the whole load is
            // skipped.
            val url = task.result!!.get("image")
            if (url != null) {
                // The value is stored as a string even if the field holds another type.
                adapter.fragment.mapUserProfileImgUrl.put(destinationUid, url.toString())
                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .circleCrop()
                    .priority(Priority.IMMEDIATE)
                // mGlideRequestManager!! throws if the fragment has not set it before this fetch
                // finishes.
                adapter.fragment.mGlideRequestManager!!
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .override(50, 50)
                    .apply(requestOptions)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e : GlideException?, model : Any?, target : Target<Drawable>?, isFirstResource : Boolean) : Boolean {
                            return false
                        }

                        // This works like HideProgressRequestListener: it hides the list's
                        // indicator and returns false, so Glide still sets the image on the view.
                        override fun onResourceReady(resource : Drawable?, model : Any?, target : Target<Drawable>?, dataSource : DataSource?, isFirstResource : Boolean) : Boolean {
                            adapter.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_drawinglist)?.visibility = View.GONE

                            return false
                        }
                    })
                    .into(viewHolder.findViewById<ImageView>(R.id.detailviewitem_profile_image))
            }
        }
    }
}
