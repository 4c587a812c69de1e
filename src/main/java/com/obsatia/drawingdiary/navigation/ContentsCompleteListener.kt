/*
 * When a content query succeeds but returns no documents, this falls back to the fragment's
 * recommendation preprocessing, using its first date and its days since launch.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

class ContentsCompleteListener (private val adapter: DrawingListFragment.DetailRecyclerViewAdapter) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if(task.isSuccessful){
            val querySnapshot = task.result!!
            if(querySnapshot.documents.size ==0){
                // The same day count is passed twice, once narrowed to Int.
                adapter.fragment.onLoadRecommendPreprocessing(adapter.fragment.dateFirstTime, adapter.fragment.intDaysFromLaunch.toInt(), adapter.fragment.intDaysFromLaunch)
            }
        }
    }

}
