/*
 * Opens FavoriteActivity for a post, for signed-in users only, passing the post owner's ids, the
 * current user's ids and the post's docId.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.LoginActivity

class ShowFavoritesClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int, private val destinationUid: String) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            // Tapping a post with no favorites does nothing.
            if (adapter.fragment.contentDTOs[position].favoriteCount > 0) {
                val intent = Intent(adapter.fragment.activity, FavoriteActivity::class.java)
                intent.putExtra("destinationUid", destinationUid)
                // This is null if the owner's user id is not yet in mapUserId, and the extra is
                // then null.
                intent.putExtra("destinationUserId", adapter.fragment.mapUserId[destinationUid])
                intent.putExtra("docId", adapter.fragment.contentDTOs[position].docId)
                intent.putExtra("currentUserUid", adapter.fragment.currentUserUid)
                intent.putExtra("currentUserUserId", adapter.fragment.currentUserUserId)
                // The result returns to the fragment's onActivityResult, tagged with
                // REQUEST_FAVORITE.
                adapter.fragment.startActivityForResult(intent, adapter.fragment.REQUEST_FAVORITE)
            }
        }
    }
}
