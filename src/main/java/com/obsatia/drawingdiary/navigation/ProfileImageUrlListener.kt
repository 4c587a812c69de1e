/*
 * Completion listener for a user-document read in the profile list. It takes the document's
 * "image" field as a url, records it per destinationUid in the fragment's mapUserProfileImgUrl,
 * then has Glide load it into the row's profile ImageView. The map entry is written before the
 * load starts, so other code can find the url even while the image is still downloading.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class ProfileImageUrlListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val destinationUid: String,
    private val viewHolder: View
) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        // A failed read does nothing, so the row keeps whatever image it already shows.
        if (task.isSuccessful) {
            // A missing image field ends here, leaving the map and the view untouched.
            val url = task.result!!
                .get("image") ?: return

            // Stored per uid in the fragment's map before the image starts loading.
            adapter.fragment.mapUserProfileImgUrl[destinationUid] = url.toString()

            // Cache and priority settings merged into the request below. Circle crop gives a round
            // avatar.
            val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .circleCrop()
                .priority(Priority.IMMEDIATE)

            // override(50, 50) has Glide decode the picture at 50 by 50 pixels, whatever the
            // view's size. The options merged by apply add the cache, priority and circle settings
            // to this request.
            adapter.fragment.mGlideRequestManager!!
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .override(50, 50)
                .apply(requestOptions)
                .into(viewHolder.findViewById<ImageView>(R.id.detailviewitem_profile_image))
        }
    }
}
