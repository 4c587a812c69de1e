/*
 * Click listener for a profile row's heart. It lets the adapter's favoriteEvent update the post,
 * then hides the heart and sets its icon from the favorites map of contentDTOs at position.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import android.widget.ImageView
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class UserFavoriteClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int,
    private val viewHolder: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        // favoriteEvent runs first, then the icon is picked from the map as it stands.
        adapter.favoriteEvent(position, viewHolder)
        // Views are looked up in viewHolder, the row given at construction, not in the clicked
        // view.
        viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
            .visibility = View.INVISIBLE
        // The red icon is set when the current user is not in favorites at this moment.
        if (!adapter.fragment.contentDTOs[position].favorites.containsKey(adapter.fragment.currentUserUid)) {
            viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                .setImageResource(R.drawable.ic_baseline_favorite_24_red)
        } else {
            viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                .setImageResource(R.drawable.ic_baseline_favorite_border_24)
        }
    }
}
