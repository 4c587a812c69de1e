/*
 * Opens a user's page when a drawing's author is tapped. Without a signed-in user it starts the
 * login screen. Otherwise it builds a UserFragment whose arguments carry the target uid under
 * destinationUid, turns on the action bar's up button, and adds the fragment on top of
 * main_content on the back stack, so Back returns to the list.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class DetailUserClickListener (
    private val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    private val destinationUid: String?
) : View.OnClickListener {
    override fun onClick(view: View) {
        if(adapter.fragment.currentUserUid == null){
            val intent = Intent(adapter.fragment.activity as Context, LoginActivity::class.java)
            adapter.fragment.startActivity(intent)
        } else {
            var fragment : Fragment = UserFragment()
            val bundle = Bundle()
            bundle.putString("destinationUid", destinationUid)
            fragment.arguments = bundle
            // Without an attached activity the fragment is built but never shown.
            if(adapter.fragment.activity != null) {
                (adapter.fragment.activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
                adapter.fragment.activity!!.supportFragmentManager.beginTransaction().add(
                    R.id.main_content, fragment
                ).addToBackStack(null).commit()
            }
        }
    }
}
