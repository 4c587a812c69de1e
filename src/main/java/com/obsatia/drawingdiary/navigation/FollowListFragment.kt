/*
 * Shows the accounts followed by the user whose uid the host activity supplies, and lets the
 * viewer follow one or open one. onCreateView sets up Glide, takes firestore, uid and the current
 * user's following list from the host FollowListActivity, starts a Firestore read of that user's
 * document and attaches the adapter. When the read completes, the followed uids are appended to
 * arrUids, which the adapter reads, and the list is redrawn. Each row then fetches its own profile
 * image and userId. Tapping a row returns its uid to the caller and closes the activity.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.FollowDTO

class FollowListFragment : Fragment() {
    var viewOnFragment: View? = null
    var firestore: FirebaseFirestore? = null
    var user: FirebaseUser? = null
    /**
     * Cache from uid to the userId shown as the row's name, filled as rows are bound.
     */
    val mapUserId: HashMap<String, String> = HashMap()
    val mapUserProfileImgUrl: HashMap<String, String> = HashMap()
    var userId: String? = null
    /**
     * The uids shown as rows, one per key of the followed user's followings map. It stays empty
     * until getFollowing's read succeeds.
     */
    var arrUids: ArrayList<String> = arrayListOf()
    var uid: String = ""
    /**
     * Holds the host activity's list object itself, not a copy, so it decides which rows show the
     * follow button.
     */
    var arrCurrentUserFollowingList: ArrayList<String> = arrayListOf()
    var mGlideRequestManager: RequestManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewOnFragment = inflater.inflate(R.layout.fragment_follow_list, container, false)

        // The adapter is attached after getFollowing starts. This still works because the
        // Firestore listener runs later and fills arrUids in place, the same list the adapter
        // reads.
        onLoadGlide()
        onLoadFirebase()
        onGetFollowingList()
        onSetRecyclerView()

        return viewOnFragment

    }

    private fun onSetRecyclerView() {

        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter =
            UserRecyclerViewAdapter(arrUids)
        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.layoutManager =
            LinearLayoutManager(context)
    }

    /**
     * The cast throws if the fragment is hosted by anything other than FollowListActivity, and so
     * does the cast in onLoadFirebase.
     */
    private fun onGetFollowingList() {
        arrCurrentUserFollowingList =
            (activity as FollowListActivity).arrCurrentUserFollowingList;
    }

    private fun onLoadFirebase() {
        //Load Firebse

        firestore = (activity as FollowListActivity).firestore
        uid = (activity as FollowListActivity).uid
        // An empty uid skips the fetch, which leaves the list empty.
        if (!uid.isNullOrEmpty()) getFollowing()
    }


    private fun onLoadGlide() {
        mGlideRequestManager = Glide.with(this)

    }

    fun getFollowing() {

        // The read is asynchronous. Nothing is added if the task fails or the document cannot be
        // mapped to a FollowDTO.
        firestore?.collection("users")?.document(uid!!)?.get()?.addOnCompleteListener {
            if (it.isSuccessful) {
                var followDTO = it.result?.toObject(FollowDTO::class.java)

                if (followDTO != null) {
                    for (key in followDTO.followings.keys) {
                        arrUids.add(key)
                    }
                    // If the fragment is no longer attached, activity is null and the redraw is
                    // skipped.
                    activity?.runOnUiThread {
                        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * Binds one row per entry of the fragment's arrUids. Each bind starts two Firestore reads, one
     * for the profile image and one for the display name.
     */
    inner class UserRecyclerViewAdapter(arrUids: ArrayList<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_follow, parent, false)


            return CustomViewHolder(view)

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var viewHolder = holder.itemView

            val uid = arrUids[position]

            // The image and userId lookups both run per bind and write into the holder's views
            // when they return, unless the holder was rebound to another row meanwhile.
            FirebaseFirestore.getInstance().collection("profileImages")?.document(uid)?.get()
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful && holder.adapterPosition == position) {
                        // A missing "image" field falls through to the default account icon.
                        val url = task.result!!["image"]
                        if (url != null) {
                            mapUserProfileImgUrl[uid] = url.toString()
                            val requestOptions =   RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(false)
                                .circleCrop()
                                .priority(Priority.IMMEDIATE)
                            // Loads into a 50 by 50 target with a cross-fade, so each row
                            // downloads only a thumbnail-sized image.
                            mGlideRequestManager!!.load(url)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .centerCrop()
                                .override(50,50)
                                .apply(requestOptions)
                                .into(viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile))
                        } else {
                            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
                                .setImageResource(R.drawable.ic_account_circle_black_24dp)
                        }
                    }
                }
            FirebaseFirestore.getInstance().collection("userId").document(uid!!).get()
                .addOnCompleteListener {
                    if (it.isSuccessful && holder.adapterPosition == position) {
                        val userId = it.result!!["userId"] as String?
                        // A deleted account has no userId and shows no name.
                        userId?.let { name -> mapUserId.put(uid, name) }

                        // 순서 주의
                        viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile).text =
                            mapUserId[uid]
                    }
                }
            // 이미지 클릭시 유저창으로

            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
                .setOnClickListener { onLoadUserFragment(arrUids[position]) }
            viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile)
                .setOnClickListener { onLoadUserFragment(arrUids[position]) }


            // For example, if the following list is ["a"], a row for "b" shows the button and a
            // row for "a" hides it. INVISIBLE keeps the button's space, so row layouts stay
            // aligned.
            if(arrCurrentUserFollowingList.contains(uid).not()){
                viewHolder.findViewById<Button>(R.id.btn_follow).visibility = View.VISIBLE
            } else {
                viewHolder.findViewById<Button>(R.id.btn_follow).visibility = View.INVISIBLE
            }

            // Hiding the button only changes this view. On a later bind the button's state again
            // depends on arrCurrentUserFollowingList alone.
            viewHolder.findViewById<Button>(R.id.btn_follow).setOnClickListener {
                val fragmentActivity1 = activity as FollowListActivity
                fragmentActivity1.requestFollow(uid!!)
                viewHolder.findViewById<Button>(R.id.btn_follow).visibility = View.INVISIBLE

            }
        }

        /**
         * Sends destinationUid back as the host activity's result with RESULT_OK, then finishes
         * it. The activity that started this screen receives the chosen user.
         */
        fun onLoadUserFragment(destinationUid: String) {
            val intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            activity!!.setResult(RESULT_OK, intent)
            activity!!.finish()
        }

        /**
         * This returns zero until the followings read has added uids.
         */
        override fun getItemCount(): Int {
            return arrUids.size
        }

        private inner class CustomViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView)


    }
}
