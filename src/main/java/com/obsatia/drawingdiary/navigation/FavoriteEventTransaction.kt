package com.obsatia.drawingdiary.navigation

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.model.ContentDTO

/**
 * Firestore transaction that toggles the current user's like on the post in tsDoc and mirrors the
 * change into the local list entry at position. Its result tells whether the post is now liked,
 * so the caller sends the alarm once the like is saved.
 */
class FavoriteEventTransaction (private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val tsDoc: DocumentReference?, private val position: Int) : Transaction.Function<Boolean> {
    override fun apply(transaction: Transaction): Boolean {
        val uid: String?
        val longCurrentTime = System.currentTimeMillis()
        // Firestore may run this function again if the document changes concurrently, so the read
        // must come before any write.
        val contentDTO: ContentDTO? = transaction.get(tsDoc!!).toObject(ContentDTO::class.java)
        //최근에 좋아요가 발생된 UID와 비교해서 처음으로 바뀌었을 때 만 timestamp 저장
        // Null once the user has left the screen; the like is still saved.
        val act = adapter.fragment.activity as MainActivity?
        // The sort timestamp is refreshed only when the post's owner differs from the owner of the
        // last liked post.
        if(act?.strLatestFavoritedUID != contentDTO?.uid) {
            if (contentDTO != null) {
                contentDTO.timestampforsort = longCurrentTime
            }
        }
        if (contentDTO != null) {
            uid = contentDTO.uid
        }else{
            uid = null
        }
        act?.strLatestFavoritedUID = uid!!

        // An existing favorites entry means this tap removes the like; otherwise it adds one.
        // Count, favorites and favoritesTime change together on both copies.
        if(contentDTO!!.favorites.containsKey(adapter.fragment.currentUserUid)) {
            //좋아요를 취소
            contentDTO.favoriteCount = contentDTO.favoriteCount - 1
            contentDTO.favorites.remove(adapter.fragment.currentUserUid)
            if(contentDTO.favoritesTime.containsKey(adapter.fragment.currentUserUid))
                contentDTO.favoritesTime.remove(adapter.fragment.currentUserUid)

            //로컬 dto 변경
            adapter.fragment.contentDTOs[position].favoriteCount = contentDTO.favoriteCount
            adapter.fragment.contentDTOs[position].favorites.remove(adapter.fragment.currentUserUid)
            if(adapter.fragment.contentDTOs[position].favoritesTime.containsKey(adapter.fragment.currentUserUid))
                adapter.fragment.contentDTOs[position].favoritesTime.remove(adapter.fragment.currentUserUid)
        }
        else{
            //좋아요 한다.
            contentDTO.favoriteCount = contentDTO.favoriteCount + 1
            contentDTO.favorites.set(adapter.fragment.currentUserUid!!, true)
            contentDTO.favoritesTime.set(adapter.fragment.currentUserUid!!, longCurrentTime)

            //로컬 dto 변경
            adapter.fragment.contentDTOs[position].favoriteCount = contentDTO.favoriteCount
            adapter.fragment.contentDTOs[position].favorites?.set(adapter.fragment.currentUserUid!!, true)
            adapter.fragment.contentDTOs[position].favoritesTime?.set(adapter.fragment.currentUserUid!!, longCurrentTime)
        }
        // The whole object is written back, replacing the stored document.
        transaction.set(tsDoc!!, contentDTO)
        if (adapter.fragment.activity != null) {
            // Transaction functions run off the main thread, so the adapter refresh is posted to
            // the UI thread.
            adapter.fragment.activity!!.runOnUiThread(Runnable {
                adapter.notifyDataSetChanged()
            })
        }
        return contentDTO.favorites.containsKey(adapter.fragment.currentUserUid)
    }

}
