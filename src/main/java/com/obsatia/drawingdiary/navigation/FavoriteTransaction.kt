package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.model.ContentDTO
import kotlin.jvm.internal.Ref

class FavoriteTransaction(
    private val adapter: UserFragment.UserFragmentRecyclerViewAdapter,
    private val tsDoc: Ref.ObjectRef<DocumentReference>,
    private val position: Int
) : Transaction.Function<Unit> {
    /**
     * Toggles the current user's favorite on the post at tsDoc. Removes it if present; otherwise
     * adds it with a time and raises an alarm.
     */
    override fun apply(transaction: Transaction) {
        val currentTime = System.currentTimeMillis()
        val contentDTO = transaction.get(tsDoc.element!!).toObject(ContentDTO::class.java)

        val uid = (adapter.fragment.activity as MainActivity).strLatestFavoritedUID
        if(uid != contentDTO?.uid) {
            contentDTO?.timestampforsort = currentTime
        }
        (adapter.fragment.activity as MainActivity).strLatestFavoritedUID = contentDTO?.uid!!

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
            adapter.favoriteAlarm(adapter.fragment.contentDTOs[position].uid!!, adapter.fragment.currentUserUserId!!, adapter.fragment.contentDTOs[position].docId!!)
        }

        // Replaces the local copy so the row shows the new state without reloading.
        adapter.fragment.contentDTOs[position] = contentDTO!!
        transaction.set(tsDoc.element, contentDTO)
        adapter.fragment.activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }
}
