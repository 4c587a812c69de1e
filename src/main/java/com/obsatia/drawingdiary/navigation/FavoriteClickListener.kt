/*
 * Handles a tap on a row's favorite icon. Signed-out users are sent to the login screen. Otherwise
 * the adapter is asked to toggle the favorite, and the icon is swapped at once, without waiting
 * for the list to refresh.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.R

class FavoriteClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int, private val viewHolder: View) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            adapter.favoriteEvent(position)
            // The icon is hidden here and is not made visible again in this method.
            viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).visibility =
                View.INVISIBLE
            // The list still holds the state from before the toggle
            if (!adapter.fragment.contentDTOs[position].favorites.containsKey(adapter.fragment.currentUserUid!!)) {
                // If the current user was not yet in favorites, this tap added one, so the filled
                // red icon is set; otherwise the border icon is set.
                viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                    .setImageResource(R.drawable.ic_baseline_favorite_24_red)
            } else {
                viewHolder.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                    .setImageResource(R.drawable.ic_baseline_favorite_border_24)
            }
        }
    }
}
