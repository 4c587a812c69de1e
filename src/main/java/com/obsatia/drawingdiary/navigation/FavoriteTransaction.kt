package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.model.ContentDTO

class FavoriteTransaction(
    private val adapter: UserFragment.UserFragmentRecyclerViewAdapter,
    private val tsDoc: DocumentReference,
    private val position: Int
) : Transaction.Function<Boolean> {
    /**
     * Toggles the current user's favorite on the post at tsDoc. Removes it if present; otherwise
     * adds it with a time. Returns true for an added favorite, whose alarm the caller sends once
     * it is saved.
     */
    override fun apply(transaction: Transaction): Boolean {
        val currentTime = System.currentTimeMillis()
        val contentDTO = transaction.get(tsDoc).toObject(ContentDTO::class.java)

        // Null once the user has left the screen; the like is still saved.
        val act = adapter.fragment.activity as MainActivity?
        val uid = act?.strLatestFavoritedUID
        if(uid != contentDTO?.uid) {
            contentDTO?.timestampforsort = currentTime
        }
        act?.strLatestFavoritedUID = contentDTO?.uid!!

        if(contentDTO.favorites.containsKey(adapter.fragment.currentUserUid)) {
            // 이미 선택된 상태
            contentDTO.favoriteCount = contentDTO.favorites.size - 1
            contentDTO.favorites.remove(adapter.fragment.currentUserUid)

            if(contentDTO.favoritesTime.containsKey(adapter.fragment.currentUserUid)) {
                contentDTO.favoritesTime.remove(adapter.fragment.currentUserUid)
            }
        } else {
            // Count derives from the size before insertion: 3 favorites without the user gives 4.
            contentDTO.favoriteCount = contentDTO.favorites.size + 1
            contentDTO.favorites[adapter.fragment.currentUserUid!!] = true

            // 좋아요를 누른 시간 기록
            contentDTO.favoritesTime[adapter.fragment.currentUserUid!!] = currentTime
        }

        transaction.set(tsDoc, contentDTO)
        adapter.fragment.activity?.runOnUiThread {
            // Replaces the local copy, on the UI thread the list is read on, so the row shows the
            // new state without reloading.
            adapter.fragment.contentDTOs[position] = contentDTO
            adapter.notifyDataSetChanged()
        }
        return contentDTO.favorites.containsKey(adapter.fragment.currentUserUid)
    }
}
