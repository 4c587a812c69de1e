/*
 * Turns the result of a Firestore page query into the drawing list that the adapter shows. Each
 * document is filtered by its deny fields and the follow-blockings, then appended to the
 * fragment's contentDTOs. The fragment's mode flags pick which MainActivity cache gets that list,
 * or, for the plain feed, which cached items get mixed in. An empty last-day ranking may start one
 * more query for the previous period through adapter.onLoadQuery. The run ends on the UI thread
 * with notifyDataSetChanged and the loading views swapped.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.wang.avi.AVLoadingIndicatorView
import kotlin.random.Random

internal class QueryCompleteListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isComplete) {
            // The bottom progress is handed to HideBottomProgressRunnable on the UI thread before
            // any documents are processed.
            if (adapter.fragment.activity != null) {
                val mainActivity = adapter.fragment.activity as MainActivity?
                val runnable: Runnable = HideBottomProgressRunnable(mainActivity!!)
                mainActivity!!.runOnUiThread(runnable)
            }
            // Set before the documents are read, so loading counts as finished even when the query
            // failed.
            adapter.fragment.loadedComplete = true
            // A failed query ends the loading like an empty one.
            if (task.isSuccessful) for (snapshot in task.result!!.documents) {
                val dtoTemp = snapshot.toObject(ContentDTO::class.java)
                // A null timestampfordeny becomes 0, and 0 is always earlier than the current
                // time, so only denyCount can hide such an item.
                val timeStampForDeny = if (dtoTemp!!.timestampfordeny != null) dtoTemp.timestampfordeny else 0L
                // Kept only when any deny period has passed and denyCount is 0 or 1, so a drawing
                // with denyCount 2 is never shown.
                if (timeStampForDeny!! < System.currentTimeMillis() && dtoTemp.denyCount < 2) {
                    if (adapter.fragment.followDTO != null) {
                        // blockings is keyed by uid, and drawings by authors in it are dropped.
                        if (!adapter.fragment.followDTO!!.blockings!!.containsKey(dtoTemp.uid)) {
                            adapter.fragment.contentDTOs.add(dtoTemp)
                            adapter.getCommentSize(dtoTemp.docId)
                        }
                    } else {
                        adapter.fragment.contentDTOs.add(dtoTemp)
                        adapter.getCommentSize(dtoTemp.docId)
                    }
                }
                // Updated for every document, shown or not, so lastSnapshot ends as the query's
                // final document.
                adapter.fragment.lastSnapshot = snapshot
            }
            // The flags are tested in this order, so a fragment with several set only fills the
            // first matching cache.
            if (adapter.fragment.isRecommended) {
                // Assigns the fragment's list object itself, so items added to contentDTOs later
                // also appear in this cache.
                if (adapter.fragment.activity != null) (adapter.fragment.activity as MainActivity?)!!.contentDTOsRecommended = adapter.fragment.contentDTOs
            } else if (adapter.fragment.isLastDayRank) {
                // Nothing ranked for this period yet: load the previous period's ranking
                if (adapter.fragment.contentDTOs.size == 0 && adapter.fragment.strHashTagField == null) {
                    // For example, intDaysFromLaunch 10 gives the field
                    // "hashTags.#recommendweek9".
                    val strBaseHashField = "hashTags.#recommendweek" + (adapter.fragment.intDaysFromLaunch.toInt() - 1).toString()
                    // Setting the field makes the size check above fail on the next pass, so an
                    // empty previous period does not start another fallback.
                    adapter.fragment.strHashTagField = strBaseHashField
                    var fallbackTask: Task<QuerySnapshot>? = null
                    if (adapter.fragment.firestore != null) fallbackTask = adapter.fragment.firestore!!.collection("drawingdiaries")
                            .whereGreaterThan(strBaseHashField, 0)
                            .orderBy(strBaseHashField, Query.Direction.DESCENDING)
                            .get()
                    // fallbackTask stays null when firestore is null.
                    adapter.onLoadQuery(fallbackTask)
                }
                if (adapter.fragment.activity != null) (adapter.fragment.activity as MainActivity?)!!.contentDTOsLastDayRank = adapter.fragment.contentDTOs
            } else if (adapter.fragment.isEditable) {
                if (adapter.fragment.activity != null) (adapter.fragment.activity as MainActivity?)!!.contentDTOsEditable = adapter.fragment.contentDTOs
            } else if (adapter.fragment.isFollowingFeeds) {
                if (adapter.fragment.activity != null) (adapter.fragment.activity as MainActivity?)!!.contentDTOsFollowingFeeds = adapter.fragment.contentDTOs
            } else if (adapter.fragment.strHashTagField != null) {
                // Keyed by the hash-tag field string, so each tag keeps its own list.
                if (adapter.fragment.activity != null) (adapter.fragment.activity as MainActivity?)!!.mapContentDTOsWithHashTagField.put(adapter.fragment.strHashTagField!!, adapter.fragment.contentDTOs)
            } else {
                if (adapter.fragment.activity != null) {
                    val activity = adapter.fragment.activity as MainActivity?
                    // Mix one random item from each cached list into the feed
                    val contentDTOsRecommended: MutableList<ContentDTO> = activity!!.contentDTOsRecommended
                    if (contentDTOsRecommended.size > 0) {
                        // nextInt's upper bound is exclusive, so a list of 3 gives index 0, 1 or
                        // 2.
                        val dtoTemp = contentDTOsRecommended[Random.nextInt(0, contentDTOsRecommended.size)]
                        // At most three items are added this way, one from each non-empty cache,
                        // and an item already in the list is not added twice.
                        if (!adapter.fragment.contentDTOs.contains(dtoTemp)) {
                            adapter.fragment.contentDTOs.add(dtoTemp)
                            adapter.getCommentSize(dtoTemp.docId)
                        }
                    }
                    val contentDTOsLastDayRank: MutableList<ContentDTO> = activity.contentDTOsLastDayRank
                    if (contentDTOsLastDayRank.size > 0) {
                        val dtoTemp = contentDTOsLastDayRank[Random.nextInt(0, contentDTOsLastDayRank.size)]
                        if (!adapter.fragment.contentDTOs.contains(dtoTemp)) {
                            adapter.fragment.contentDTOs.add(dtoTemp)
                            adapter.getCommentSize(dtoTemp.docId)
                        }
                    }
                    val contentDTOsFollowingFeeds: MutableList<ContentDTO> = activity.contentDTOsFollowingFeeds
                    if (contentDTOsFollowingFeeds.size > 0) {
                        val dtoTemp = contentDTOsFollowingFeeds[Random.nextInt(0, contentDTOsFollowingFeeds.size)]
                        if (!adapter.fragment.contentDTOs.contains(dtoTemp)) {
                            adapter.fragment.contentDTOs.add(dtoTemp)
                            adapter.getCommentSize(dtoTemp.docId)
                        }
                    }
                    // The mixed feed is stored as the activity's main list.
                    activity.contentDTOs = adapter.fragment.contentDTOs
                }
            }
            if (adapter.fragment.activity != null) {
                // Adapter and view updates run on the UI thread. The views are skipped if the
                // fragment's view is already gone.
                adapter.fragment.activity!!.runOnUiThread {
                    // Runs after all additions, so the list is refreshed once per query.
                    adapter.notifyDataSetChanged()
                    val avi = adapter.fragment.view?.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_drawinglist)
                    avi?.visibility = View.GONE
                    val mySwipeRefreshLayout = adapter.fragment.view?.findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout)
                    mySwipeRefreshLayout?.visibility = View.VISIBLE
                }
            }
        }
    }

}
