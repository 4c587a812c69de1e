/*
 * Shows the users who liked one post, hides the follow button for anyone the viewer already
 * follows, and lets the viewer follow a user or pick one to return to the caller. onCreate reads
 * the intent extras and attaches the adapter before getFavorite starts, because getFavorite needs
 * docId and the later refresh needs the adapter. getFavorite fills arrUids from the post, then
 * calls getFollowing, which loads the viewer's followings and shows the list. A follow tap runs
 * requestFollow, and the result of its first transaction decides whether followerAlarm stores an
 * alarm and sends a push.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.util.FcmPush

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_favorite.*
import kotlinx.android.synthetic.main.item_favorite.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FavoriteActivity : AppCompatActivity() {

    var destinationUid: String? = null
    var destinationUserId: String? = null
    var docId: String? = null
    var currentUserUid: String? = null
    var currentUserUserId: String? = null
    var firestore: FirebaseFirestore? = null
    var auth: FirebaseAuth? = null
    /**
     * Filled by getFollowing and checked in onBindViewHolder; it is only appended to, never
     * cleared, and it also holds the viewer's own uid.
     */
    var arrCurrentUserFollowingList = ArrayList<String>()
    /**
     * The adapter reads this same list object, so getFavorite refills it in place rather than
     * replacing it.
     */
    var arrUids = ArrayList<String>()
    var mGlideRequestManager: RequestManager? = null
    /**
     * Keeps the last name found per uid, so a later read with no userId still shows the earlier
     * name.
     */
    val mapUserId = HashMap<String, String>()
    val mapUserProfileImgUrl = HashMap<String, String>()
    var fcmPush: FcmPush? = null



    /**
     * Order matters: Firebase and the extras must be loaded before getFavorite reads docId, and
     * the adapter must exist before getFollowing calls notifyDataSetChanged on it with a non-null
     * assertion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        onLoadGlide()

        onLoadFirebase()

        onGetStringExtra()

        onLoadFcmPush()

        onLoadAdapter()

        getFavorite()

    }

    private fun onLoadFcmPush() {
        fcmPush = FcmPush()
    }


    private fun onLoadFirebase() {
        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
    }

    private fun onGetStringExtra() {
        destinationUid = intent.getStringExtra("destinationUid")
        destinationUserId = intent.getStringExtra("destinationUserId")
        docId = intent.getStringExtra("docId")
        currentUserUid = intent.getStringExtra("currentUserUid")
        currentUserUserId = intent.getStringExtra("currentUserUserId")
    }

    private fun onLoadGlide() {
        mGlideRequestManager = Glide.with(this)
    }

    fun getFavorite() {
        // The list stays hidden until getFollowing finishes. If the post read fails, nothing
        // changes and the progress bar stays visible.
        progress_bar.visibility = View.VISIBLE
        user_recyclerview?.visibility = View.INVISIBLE

        // docId!! throws if the caller passed no "docId" extra.
        firestore?.collection("drawingdiaries")?.document(docId!!)?.get()?.addOnCompleteListener {
            // Cleared inside the callback so a repeated call does not keep old uids.
            arrUids.clear()
            if(it.isSuccessful) {
                val snapshot = it.result!!
                if(snapshot.exists()) {
                    var contentDTO = snapshot.toObject(ContentDTO::class.java)!!
                    // The keys of favorites become the rows. For example, favorites {a=true,
                    // b=true} gives arrUids [a, b] in the map's key order.
                    if(contentDTO.favorites.isNotEmpty()) {
                        for(fav in contentDTO.favorites.keys) {
                            arrUids.add(fav)
                        }
                    }
                    // The followings are read only after the post loads, so both are known before
                    // the list appears.
                    getFollowing()
                } else {
                    Toast.makeText(this, getString(R.string.action_fail_load_post), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    fun getFollowing() {
        firestore?.collection("users")?.document(currentUserUid!!)?.get()?.addOnCompleteListener {
            if(it.isSuccessful) {
                val followDTO = it.result?.toObject(FollowDTO::class.java)

                if(followDTO != null) {
                    for(follow in followDTO.followings.keys) {
                        arrCurrentUserFollowingList.add(follow)
                    }
                }
            }
            // This runs whether or not the read succeeded. Adding the viewer's own uid hides the
            // follow button on the viewer's own row.
            if(currentUserUid.isNullOrEmpty().not()) {
                arrCurrentUserFollowingList.add(currentUserUid!!)
            }

            progress_bar.visibility = View.GONE
            user_recyclerview?.visibility = View.VISIBLE



            // Rebinds every row against the now-filled arrUids and following list.
            runOnUiThread {
                user_recyclerview?.adapter!!.notifyDataSetChanged()
            }
        }
    }


    fun onLoadAdapter() {
        user_recyclerview?.adapter = UserRecyclerViewAdapter(arrUids)
        user_recyclerview?.layoutManager = LinearLayoutManager(this)
    }


    /**
     * The constructor parameter is not stored, so the member functions below read the activity's
     * arrUids.
     */
    inner class UserRecyclerViewAdapter(arrUids: ArrayList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
            return CustomViewHolder(view)
        }

        /**
         * Each bind starts two asynchronous reads. The adapterPosition check drops a result that
         * arrives after the row has been recycled for another position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var viewHolder = holder.itemView
            val uid = arrUids[position]


            // 프로필 이미지
            FirebaseFirestore.getInstance()?.collection("profileImages")?.document(uid)?.get()?.addOnCompleteListener { task ->
                if(task.isSuccessful && holder.adapterPosition == position) {
                    // If the "image" field is missing, the default icon is used. If the read
                    // itself fails, or the row was rebound meanwhile, the view keeps its image.
                    val url = task.result!!["image"]
                    if(url != null) {
                        mapUserProfileImgUrl.put(uid, url.toString())
                        // Glide's circle crop is applied after the 50x50 centre crop, so the
                        // profile image shows as a small round picture.
                        val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).circleCrop().priority(Priority.IMMEDIATE)
                        mGlideRequestManager!!.load(url)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerCrop()
                            .override(50, 50)
                            .apply(requestOptions)
                            .into(viewHolder.commentviewitem_imageview_profile)
                    } else {
                        viewHolder.commentviewitem_imageview_profile.setImageResource(R.drawable.ic_account_circle_black_24dp)
                    }
                }
            }


            // 프로필 이름
            FirebaseFirestore.getInstance().collection("userId")?.document(uid)?.get()?.addOnCompleteListener {
                if(it.isSuccessful && holder.adapterPosition == position) {
                    val userId = it.result!!["userId"] as String?
                    // A deleted account has no userId and shows no name.
                    userId?.let { name -> mapUserId.put(uid, name) }
                    // This reads from the map, not from userId, so the text falls back to any name
                    // cached earlier for this uid.
                    viewHolder.commentviewitem_textview_profile.text = mapUserId[uid]
                }
            }



            // 프로필 클릭시
            viewHolder.commentviewitem_imageview_profile.setOnClickListener {
                // The uid is looked up again at click time, using the position that was bound.
                onLoadUserFragment(arrUids[position])
            }
            viewHolder.commentviewitem_textview_profile.setOnClickListener {
                onLoadUserFragment(arrUids[position])
            }


            // Example: with the following list [x, me], the rows for x and for the viewer show no
            // button, and any other uid shows one.
            if(arrCurrentUserFollowingList.contains(uid).not()) {
                viewHolder.btn_follow.visibility = View.VISIBLE
            } else {
                viewHolder.btn_follow.visibility = View.INVISIBLE
            }

            viewHolder.btn_follow.setOnClickListener {
                requestFollow(uid)
                // Only this view is hidden. The following list is not changed here.
                viewHolder.btn_follow.visibility = View.INVISIBLE
            }

        }

        /**
         * Hands the chosen uid back to the activity that started this one as a RESULT_OK result.
         */
        infix fun onLoadUserFragment(destinationUid: String) {
            var intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            setResult(Activity.RESULT_OK, intent)
            finish() // startActivityForResult에서 액티비티를 실행했기때문에 finish()를 해줘야 한다.

        }

        /**
         * Counts the shared arrUids, which is empty until getFavorite's callback fills it.
         */
        override fun getItemCount(): Int {
            return arrUids.size
        }

        private inner class CustomViewHolder(view: View): RecyclerView.ViewHolder(view) {

        }
    }


    /**
     * Two separate transactions run here. The first updates the viewer's following side and the
     * second updates the target's follower side. Each one toggles: if the uid is already present
     * it is removed, otherwise it is added. The first tells whether uid is now followed; its alarm
     * goes out once, after the follow is saved.
     */
    fun requestFollow(uid: String) {
        // currentUserUid!! throws if the caller passed no "currentUserUid" extra.
        var tsDocFollowing = firestore!!.collection("users").document(currentUserUid!!)
        firestore?.runTransaction { transaction ->

            var followDTO = transaction.get(tsDocFollowing).toObject(FollowDTO::class.java)

            // When the viewer has no user document yet, one is created with this single following.
            // Returning true means an alarm is sent.
            if(followDTO == null) {
                followDTO = FollowDTO()
                followDTO!!.followingCount = 1
                followDTO!!.followings[uid] = true

                transaction.set(tsDocFollowing, followDTO)
                return@runTransaction true
            }

            // Example: with followingCount 3 and uid present, the count becomes 2, uid is removed
            // and the transaction returns false, so no alarm is sent.
            if(followDTO!!.followings.containsKey(uid)) {
                //When follow button has been already clicked
                followDTO!!.followingCount = followDTO!!.followingCount - 1
                followDTO!!.followings.remove(uid)
            } else {
                //When follow button has not been clicked
                followDTO!!.followingCount = followDTO!!.followingCount + 1
                followDTO!!.followings[uid] = true
            }

            transaction.set(tsDocFollowing, followDTO)
            return@runTransaction followDTO!!.followings.containsKey(uid)
        }?.addOnSuccessListener { followed ->
            if (followed) followerAlarm(uid)
        }


        // This transaction is started right away and does not wait for the first one, so either
        // one can succeed while the other fails.
        var tsDocFollower = firestore!!.collection("users").document(uid)
        firestore?.runTransaction { transaction ->

            var followDTO = transaction.get(tsDocFollower).toObject(FollowDTO::class.java)

            // The target's document is created with the viewer as its only follower when it does
            // not exist.
            if(followDTO == null) {
                followDTO = FollowDTO()
                followDTO!!.followerCount = 1
                followDTO!!.followers[currentUserUid!!] = true

                transaction.set(tsDocFollower, followDTO!!)
                return@runTransaction
            }

            if(followDTO!!.followers.containsKey(currentUserUid!!)) {
                followDTO!!.followerCount = followDTO!!.followerCount - 1
                followDTO!!.followers.remove(currentUserUid!!)
            } else {
                followDTO!!.followerCount = followDTO!!.followerCount + 1
                followDTO!!.followers[currentUserUid!!] = true
            }

            transaction.set(tsDocFollower, followDTO!!)
            return@runTransaction
        }
    }

    /**
     * Stores an alarm document of kind 2, then sends a push carrying the follow message.
     */
    fun followerAlarm(destinationUid: String) {
        var alarmDTO = AlarmDTO()
        alarmDTO.destinationUid = destinationUid
        // The sender uid comes from the signed-in user, not from the currentUserUid extra.
        alarmDTO.uid = auth?.currentUser!!.uid
        alarmDTO.kind = 2
        alarmDTO.timestamp = System.currentTimeMillis()
        // document() with no argument creates a new auto-ID document for each alarm.
        FirebaseFirestore.getInstance().collection("alarms").document().set(alarmDTO)

        // The message is set after the alarm was written, so only the push carries it.
        alarmDTO.message = currentUserUserId + getString(R.string.alarm_follow)
        // runBlocking holds the calling thread, here the success listener's thread, until
        // sendMessage returns.
        runBlocking {
            val job = GlobalScope.launch {
                fcmPush?.sendMessage(alarmDTO, "알림 메세지입니다.")
            }

            job.join()
        }
    }

    /**
     * Adds nothing to the default stop handling.
     */
    override fun onStop() {
        super.onStop()
    }
}
