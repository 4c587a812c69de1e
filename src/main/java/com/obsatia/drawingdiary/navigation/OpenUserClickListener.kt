/*
 * Opens the profile of the tapped post's author as a UserFragment; signed-out users go to login
 * instead.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class OpenUserClickListener(private val adapter: DrawingListFragment.DetailRecyclerViewAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(view : View?) {
        if (adapter.fragment.currentUserUid == null) {
            val intent = Intent(adapter.fragment.activity, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            val f = UserFragment()
            // The author uid is read from the list at tap time, so position must still point to
            // the same post.
            val destinationUid = adapter.fragment.contentDTOs[position].uid
            val bundle = Bundle()
            bundle.putString("destinationUid", destinationUid)
            f.arguments = bundle
            if(adapter.fragment.activity != null) {
                (adapter.fragment.activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
                adapter.fragment.activity!!.supportFragmentManager.beginTransaction().add(R.id.main_content, f).addToBackStack(null).commit()
            }
        }
    }
}
