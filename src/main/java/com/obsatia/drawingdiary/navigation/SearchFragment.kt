/*
 * Lets the user search other users by part of their user ID and open a chosen user's profile.
 * Tapping send checks that the trimmed text has at least two characters and asks for confirmation.
 * OK shows the progress bar and calls searchUsersByUserId, which refills arrUids and notifies the
 * list. The inner adapter reads that same arrUids field and, for each row, fetches the profile
 * image and user ID separately. mGlideRequestManager is copied from MainActivity before any row
 * can bind, and both onViewCreated and onLoadGlide assume the host activity is MainActivity.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.util.DateUtil
import com.wang.avi.AVLoadingIndicatorView
import java.util.Date

class SearchFragment: Fragment() {
    var user : FirebaseUser? = null
    var firestore : FirebaseFirestore? = null
    var viewOnFragment: View? = null
    var mGlideRequestManager: RequestManager? = null
    var userId: String? = null
    val mapUserId = HashMap<String, String>()//<자신의uid, 자신의UserId>
    val mapUserProfileImgUrl = HashMap<String, String>()//<자신의uid, 자신의Img.url>
    var arrUids = ArrayList<String>()//검색된 사용자의 UIDs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        viewOnFragment = inflater.inflate(R.layout.fragment_search, container, false)
        return viewOnFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        user = (activity as MainActivity).user
        firestore = FirebaseFirestore.getInstance()

        // Must run before rows bind, because onBindViewHolder dereferences mGlideRequestManager
        // with !! once a profile image URL arrives.
        onLoadGlide()

        viewOnFragment?.findViewById<Button>(R.id.comment_btn_send)?.setOnClickListener {
            val strSearch = viewOnFragment?.findViewById<EditText>(R.id.comment_edit_message)?.text.toString().trim()

            if(strSearch.isNotEmpty())
            {
                (activity as MainActivity).onHideKeyboard()

                // Length is counted after trim, so "a" or " a " gets the toast while "ab" opens
                // the dialog.
                if (strSearch.length > 1) {
                    if (activity != null) {
                        // The activity check above is what makes context!! hold here.
                        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
                        builder.setTitle(strSearch + " " + getString(R.string.txt_load_ads_for_search_subs))

                        builder.setPositiveButton(
                            android.R.string.ok,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    // This is the only place the progress bar is shown; the
                                    // query's completion listener hides it again.
                                    val progressBar = requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar)
                                    progressBar?.visibility = View.VISIBLE

                                    searchUsersByUserId(strSearch)
                                }
                            })

                        builder.setNegativeButton(
                            android.R.string.cancel,
                            DialogInterface.OnClickListener { di, _ ->
                                di.cancel()
                            })



                        builder.show()
                    }
                }
                else
                    Toast.makeText(context, "최소 2글자 이상 입력", Toast.LENGTH_SHORT).show()
            }
        }


        // The adapter's methods read the fragment's arrUids field, not a copy. Results added by
        // searchUsersByUserId appear after notifyDataSetChanged.
        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter = UserRecyclerViewAdapter(arrUids, mGlideRequestManager)
        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.layoutManager = LinearLayoutManager(context)
    }


    private fun onLoadGlide()
    {
        mGlideRequestManager = (activity as MainActivity).mGlideRequestManager
    }





    /*최근 일주일 내 접속한 사용자 중 UserId에 검색어가 포함된 사용자를 찾아 띄운다*/
    fun searchUsersByUserId(strSearch: String) {
        // The list is emptied in place before each search. The adapter reads this same field and
        // is told at once, so old results disappear.
        arrUids?.clear()
        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter?.notifyDataSetChanged()

        //일주일 전 시각
        val timestampForInAWeek = DateUtil().getDateBeforeOneWeek(Date()).time

        // Only the time window is filtered on the server, so every user active in the last week is
        // downloaded and the name match is done on the client. The newest access comes first,
        // which decides which matches survive the 30-entry cap.
        firestore?.collection("userId")?.whereGreaterThan("timestampforaccess", timestampForInAWeek)?.orderBy("timestampforaccess", Query.Direction.DESCENDING)
            ?.get()?.addOnCompleteListener {task ->
                if(task.isSuccessful)
                {
                    // The !! assumes a successful task always has a result.
                    for(dc in task?.result?.documents!!)
                    {
                        val dto = dc.toObject(UserIdDTO::class.java)
                        val userId = dto?.userId

                        if(!userId.isNullOrEmpty())
                        {
                            // Escaping makes the search literal and case-sensitive, so "a.b"
                            // matches "xa.by" but not "axxb". Wrapping it in .* adds nothing to
                            // containsMatchIn, which already matches anywhere.
                            if(Regex(".*${Regex.escape(strSearch)}.*").containsMatchIn(userId))
                            {
                                //최대 30개 배열에 담기
                                if(!arrUids.contains(dc.id))
                                {
                                    // Together with the contains check above, this keeps at most
                                    // 30 distinct uids, the 30 most recently active matches given
                                    // the query order.
                                    if (arrUids.size < 30)
                                        arrUids.add(dc.id)
                                }
                            }
                        }
                    }

                    // The toasts need the fragment's context, which is gone once the user has left.
                    if (context != null) when {
                        arrUids.size == 0 -> Toast.makeText(
                            context,
                            "검색된 사용자명이 없습니다.",
                            Toast.LENGTH_SHORT
                        ).show()

                        // Because of the cap, this branch fires only when exactly 30 users were
                        // kept, and the limit may have cut off more matches.
                        arrUids.size > 29 -> Toast.makeText(
                            context,
                            "최대 30명의 사용자가 검색되었습니다.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    activity?.runOnUiThread {
                        viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter?.notifyDataSetChanged()
                    }
                }
                // The progress bar shown by the dialog's OK button is hidden here, whether the
                // query succeeded or failed, if the screen is still shown.
                val progressBar = view?.findViewById<AVLoadingIndicatorView>(R.id.progress_bar)
                progressBar?.visibility = View.GONE
            }
    }






    /**
     * Declared inner so onBindViewHolder and getItemCount read the fragment's live arrUids and
     * mGlideRequestManager fields. The names used in the body resolve to those fields.
     */
    inner class UserRecyclerViewAdapter(arrUids: ArrayList<String>, mGlideRequestManager: RequestManager?): RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            val view : View = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)

            return CustomViewHolder(view)
        }

        private inner class CustomViewHolder(view: View): RecyclerView.ViewHolder(view)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            val viewHolder = holder.itemView
            /**
             * The uid is read at bind time; both fetches below and the click handlers work from
             * this position.
             */
            val uid = arrUids[position]

            /**
             * Each bind starts its own fetch of the "image" field. The URL is also stored in
             * mapUserProfileImgUrl under the uid. A row rebound meanwhile is left alone.
             */
            FirebaseFirestore.getInstance().collection("profileImages").document(uid).get()
                .addOnCompleteListener {task ->
                    if(task.isSuccessful && holder.adapterPosition == position)
                    {
                        // The field is read untyped and turned into a string for the map and
                        // Glide. A document without "image" goes to the default-icon branch below.
                        val url = task.result!!.get("image")

                        url?.let{
                            mapUserProfileImgUrl[uid] = url.toString()

                            val requestOptions = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(false)
                                .circleCrop()
                                .priority(Priority.IMMEDIATE)

                            // circleCrop from requestOptions is applied after centerCrop, and
                            // override asks Glide for a 50 by 50 pixel image.
                            mGlideRequestManager!!
                                .load(it)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .centerCrop()
                                .override(50, 50)
                                .apply(requestOptions)
                                .into(viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile))
                        }
                            ?:run {
                            // Reached when the fetch succeeded but the document has no "image"
                            // value.
                            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
                                .setImageResource(R.drawable.ic_account_circle_black_24dp)
                        }
                    }
                }

            FirebaseFirestore.getInstance().collection("userId").document(uid).get()
                .addOnCompleteListener { task ->
                    if(task.isSuccessful && holder.adapterPosition == position)
                    {
                        // The cast assumes the "userId" field holds a string.
                        val userId = (task.result!!.get("userId") as String)

                        mapUserId[uid] = userId

                        viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile)
                            .text = mapUserId[uid]
                    }
                }

            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setOnClickListener {
                // Both the avatar and the name open the same profile, looked up by this bind's
                // position.
                onLoadUserFragment(arrUids[position])
            }

            viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile).setOnClickListener {
                onLoadUserFragment(arrUids[position])
            }
        }

        /**
         * Adds UserFragment on top of the main content and pushes it onto the back stack, so Back
         * returns to these search results. The fragment receives the uid under the
         * "destinationUid" argument. It also hides the keyboard and checks the account item in the
         * bottom navigation.
         */
        fun onLoadUserFragment(destinationUid: String)
        {
            val userFragment = UserFragment()
            val bundle = Bundle()

            bundle.putString("destinationUid", destinationUid)
            userFragment.arguments = bundle

            // The !! relies on the fragment being attached when a row is tapped.
            activity!!.supportFragmentManager.beginTransaction().add(R.id.main_content, userFragment).addToBackStack(null).commit()
            (activity as MainActivity).onHideKeyboard()
            (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_navigation_view).menu.findItem(R.id.action_account).isChecked = true
        }

        /**
         * The count is read from the live list, so clear() and the adds only show on screen after
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int {
            return arrUids.size
        }


    }

}
