/*
 * Handles a single-document Firestore read for the alarm view. On success it replaces the
 * fragment's list with that one post, stores it as the last snapshot and redraws the list on the
 * UI thread. If the post has likes, it picks one liking user at random and asks the adapter for
 * more content keyed on that user's like time. If the document does not exist, control goes back
 * to the activity's alarm fragment loader. Fragment arguments are cleared after every successful
 * read.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import kotlin.random.Random

class AlarmContentListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        // The list is cleared even when the task fails, so a failed read leaves it empty.
        adapter.fragment.contentDTOs.clear()
        if(task.isSuccessful) {
            val documentSnapshot: DocumentSnapshot = task.result!!
            if(documentSnapshot.exists()) {
                val contentDTO: ContentDTO = documentSnapshot.toObject(ContentDTO::class.java)!!
                adapter.fragment.contentDTOs.add(contentDTO)
                adapter.fragment.lastSnapshot = documentSnapshot
                if (adapter.fragment.activity != null) {
                    adapter.fragment.activity!!.runOnUiThread(Runnable {
                        adapter.notifyDataSetChanged()
                        val mSwipeRefreshLayout =
                            adapter.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout)
                        mSwipeRefreshLayout?.visibility = View.VISIBLE
                    })
                }
                //좋아요를 누른 사용자 중 하나를 무작위로 골라 콘텐츠를 더 불러온다.
                if(contentDTO.favoritesTime.size > 0) {
                    adapter.fragment.strField = "favoritesTime"
                    // The upper bound is exclusive, so with three likers index is 0, 1 or 2.
                    val index = Random.nextInt(0, contentDTO.favoritesTime.keys.size)
                    adapter.fragment.strTags = contentDTO.favoritesTime.keys.elementAt(index)
                    // This builds a dotted path into the map field, such as "favoritesTime."
                    // followed by the chosen key.
                    adapter.fragment.strHashTagField = adapter.fragment.strField + "." + adapter.fragment.strTags
                    adapter.getMoreContents(adapter.fragment.strField, adapter.fragment.strTags)
                }
            }else{
                if (adapter.fragment.activity != null) {
                    val act = adapter.fragment.activity as MainActivity
                    act.onLoadAlarmFragment()
                }
            }
            adapter.fragment.arguments!!.clear()
        }
    }
}
