/*
 * Opens a new DrawingListFragment for the tapped post, passing the post's docId under the "docId"
 * argument key.
 */
package com.obsatia.drawingdiary.navigation

import android.os.Bundle
import android.view.View
import com.obsatia.drawingdiary.R

class OpenDrawingDetailClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(view : View?) {
        val f = DrawingListFragment()
        val docId = adapter.fragment.contentDTOs[position].docId
        val bundle = Bundle()
        bundle.putString("docId", docId)
        f.arguments = bundle
        if(adapter.fragment.activity != null) {
            // add keeps the current fragment beneath the new one, and the back stack entry lets
            // Back return to it; with no activity the tap is ignored.
            adapter.fragment.activity!!.supportFragmentManager.beginTransaction().add(R.id.main_content, f).addToBackStack(null).commit()
        }
    }
}
