/*
 * Click handler created for each bound row of DrawingListFragment's list. A signed-out user is
 * sent to LoginActivity. A signed-in user gets a PostDrawingFragment over main_content, opened on
 * the picture of the row's current pager page.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.util.DrawingDiaryViewPager

/**
 * The edit icon of an editable post: opens the posting screen on the picture shown in the row, to
 * colour it ("imgUrl" argument; PostDrawingFragment starts the drawing screen with it).
 */
class ColoringClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int, private val viewHolder: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            val viewPager = viewHolder.findViewById<DrawingDiaryViewPager>(R.id.mViewPager_detail_image)
            // The pager's adapter is the row's DrawingListAdapter, which holds the row's sorted
            // urls.
            val imageUrls = (viewPager?.adapter as DrawingListAdapter?)?.imageUrls
            // Example: a pager on page 1 of three urls gives imageUrls[1]. No adapter, or an index
            // past the end, falls back to the post's single imageUrl.
            val imgUrl = imageUrls?.getOrNull(viewPager.currentItem) ?: adapter.fragment.contentDTOs[position].imageUrl
            val f = PostDrawingFragment()
            val bundle = Bundle()
            bundle.putString("imgUrl", imgUrl)
            f.arguments = bundle
            // Added over the list; the posting screen pops itself when the post is saved.
            if (adapter.fragment.activity != null) {
                adapter.fragment.activity!!.supportFragmentManager.beginTransaction().add(R.id.main_content, f).addToBackStack(null).commit()
            }
        }
    }
}
