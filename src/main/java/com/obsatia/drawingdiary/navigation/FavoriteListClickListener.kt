/*
 * Opens FavoriteActivity for the post at the bound position. It passes the post owner's uid and
 * cached user id, the document id, and the current user's uid and user id as extras. Starting it
 * with REQUEST_FAVORITE lets the fragment handle the result.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter

class FavoriteListClickListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Nothing opens when the post has no favorites.
        if (adapter.fragment.contentDTOs[position].favorites.size > 0) {
            val uid = adapter.fragment.contentDTOs[position].uid
            val intent = Intent(adapter.fragment.activity, FavoriteActivity::class.java)
            intent.putExtra("destinationUid", uid)
            intent.putExtra("destinationUserId", adapter.fragment.mapUserId[uid])
            intent.putExtra("docId", adapter.fragment.contentDTOs[position].docId)
            intent.putExtra("currentUserUid", adapter.fragment.currentUserUid)
            intent.putExtra("currentUserUserId", adapter.fragment.currentUserUserId)
            adapter.fragment.startActivityForResult(
                intent,
                adapter.fragment.REQUEST_FAVORITE
            )
        }
    }
}
