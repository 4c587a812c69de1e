/*
 * Lists the followers of the uid held by the host FollowListActivity, taking Firestore, that uid
 * and the current following list from the activity. On view creation it reads users/<uid>, appends
 * the key of each follower to arrUids and refreshes the adapter, so the list stays empty until
 * that read completes. Each row then makes two reads of its own, for the profile image and the
 * name, and caches the results in the two maps. Tapping a row returns that uid to the caller and
 * finishes the activity, and the follow button passes the uid to the activity.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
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

class FollowerListFragment : Fragment() {

    var firestore: FirebaseFirestore? = null
    var user: FirebaseUser? = null

    //for Glide
    var mGlideRequestManager: RequestManager? = null

    //UI
    var viewOnFragment: View? = null

    /**
     * Names by uid, filled by the name reads; when a later read has no "userId" field, a name
     * stored earlier for the same uid is still shown.
     */
    val mapUserId = HashMap<String, String>()
    val mapUserProfileImgUrl = HashMap<String, String>()
    var userId: String? = null
    /**
     * Backs the adapter; getFollower only appends to it and never clears it.
     */
    var arrUids = arrayListOf<String>()
    /**
     * Replaced by the activity's list on view creation; a row whose uid appears here hides its
     * follow button.
     */
    var arrCurrentUserFollowingList = arrayListOf<String>()

    /**
     * An empty uid skips getFollower, so the list stays empty.
     */
    var uid = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewOnFragment = inflater!!.inflate(R.layout.fragment_follower_list, container, false)

        // Glide and the Firestore fields are set before the adapter is attached, and getFollower's
        // result arrives asynchronously, so by then the adapter exists for notifyDataSetChanged.
        onLoadGlide()
        onLoadFirebase()
        onGetFollowingList()
        onSetRecyclerView()

        return viewOnFragment
    }

    private fun onSetRecyclerView(){

        // The adapter reads the fragment's own arrUids on each call, so uids appended later appear
        // once the data set is notified.
        this.viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter = UserRecyclerViewAdapter(arrUids, mGlideRequestManager)
        this.viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.layoutManager = LinearLayoutManager(context)

    }

    private fun onGetFollowingList(){
        // This cast and the ones in onLoadFirebase need the host to be FollowListActivity; any
        // other host throws ClassCastException.
        arrCurrentUserFollowingList = (this.activity as FollowListActivity).arrCurrentUserFollowingList
    }

    private fun onLoadFirebase(){
        this.firestore = (this.activity as FollowListActivity).firestore
        this.uid = (this.activity as FollowListActivity).uid
        if(uid.isNotEmpty()) getFollower()
    }

    private fun onLoadGlide(){
        this.mGlideRequestManager = Glide.with(this)
    }

    // Items are read from the fragment's arrUids and mGlideRequestManager; the constructor arguments are not kept
    inner class UserRecyclerViewAdapter(arrUids: ArrayList<String>, rm:RequestManager?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.item_follow, parent, false)

            return CustomViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var itemView = holder.itemView
            val uid = arrUids[position]
            // The image URL is read from profileImages/<uid> in the "image" field. A missing field
            // shows the default icon; a failed read, or a row rebound meanwhile, leaves the image
            // view unchanged.
            FirebaseFirestore.getInstance()?.collection("profileImages")?.document(uid)?.get()?.addOnCompleteListener { task ->
                if(task.isSuccessful && holder.adapterPosition == position){
                    // The result is asserted non-null whenever the task succeeded.
                    val url = task.result!!.get("image")
                    if(url!=null){
                        // 프로필 사진 URL을 Hashmap에 저장한다
                        mapUserProfileImgUrl[uid] = url.toString()
                        // RequestOptions 객체 rqo 와 Glide 라이브러리를 이용하여 상대방 PhotoUrl 을
                        // 프로필 imageView 에 담아서 처리할 수 있도록 한다.
                        val rqo: RequestOptions = RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .circleCrop()
                            .priority( Priority.IMMEDIATE )
                        // 디스크에 이미지를 저장해서 url이 같으면 저장된 것을 사용, 없으면 새로 받음(AUTOMATIC), url 이 달라지면 새로 받는다 프로필사진
                        mGlideRequestManager!!
                            .load(url)
                            .transition( DrawableTransitionOptions.withCrossFade() )
                            .centerCrop()
                            .override(50,50)
                            .apply( rqo )
                            .into(itemView.findViewById(R.id.commentviewitem_imageview_profile) as ImageView)

                    }else{
                        // Without this reset, a recycled row would keep the previous user's
                        // picture.
                        itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)

                    }
                }
            }
            // The name comes from userId/<uid>. A read without a "userId" field shows no name.
            FirebaseFirestore.getInstance().collection("userId")?.document(uid)?.get()?.addOnCompleteListener { task ->
                if(task.isSuccessful && holder.adapterPosition == position){
                    val document = task.result!!
                    // A non-string "userId" value makes this cast throw inside the listener.
                    val destinationName = document.get("userId") as String?
                    destinationName?.let { mapUserId[uid] = it }
                    itemView.findViewById<TextView>(R.id.commentviewitem_textview_profile).setText(mapUserId[uid])
                }
            }

            // Position is fixed at bind time; both name and image open the same user.
            itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setOnClickListener {
                onLoadUserFragment(arrUids[position])
            }
            itemView.findViewById<TextView>(R.id.commentviewitem_textview_profile).setOnClickListener {
                onLoadUserFragment(arrUids[position])
            }

            // Both branches are set because holders are recycled; setting only one would leave a
            // reused row with the previous row's button state.
            if(arrCurrentUserFollowingList.contains(uid)) itemView.findViewById<Button>(R.id.btn_follow).visibility = View.INVISIBLE
            else itemView.findViewById<Button>(R.id.btn_follow).visibility = View.VISIBLE

            itemView.findViewById<Button>(R.id.btn_follow).setOnClickListener {
                (activity as FollowListActivity).requestFollow(uid)
                // The button is hidden at once, without waiting for the outcome of requestFollow.
                itemView.findViewById<Button>(R.id.btn_follow).visibility = View.INVISIBLE
            }
        }

        /**
         * Hands the uid back as the "destinationUid" extra with RESULT_OK to whatever started the
         * activity, then closes it.
         */
        fun onLoadUserFragment(destinationUid: String){
            var intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        }

        override fun getItemCount(): Int {
            return arrUids.size
        }

        private inner class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view){
        }
    }

    fun getFollower(){
        // Reads users/<uid> into FollowDTO; a failed read or a missing document leaves arrUids
        // unchanged.
        firestore?.collection("users")?.document(uid!!)?.get()?.addOnCompleteListener { task ->
            if(task.isSuccessful) {
                var followDTO = task.result?.toObject(FollowDTO::class.java)
                if(followDTO!=null){
                    // Only the map keys are used; followers {"a": …, "b": …} append "a" and "b" in
                    // the map's iteration order.
                    for(s in followDTO.followers.keys){
                        arrUids.add(s)
                    }
                    // If the fragment is no longer attached, activity is null and no refresh
                    // happens, though arrUids has already grown.
                    activity?.runOnUiThread {
                        this.viewOnFragment?.findViewById<RecyclerView>(R.id.user_recyclerview)?.adapter?.notifyDataSetChanged()
                    }

                }
            }

        }
    }
    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onStop() {
        super.onStop()
    }
}
