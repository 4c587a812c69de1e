/*
 * Shows the signed-in user's block list and lets them unblock entries. onCreate sets up Glide and
 * Firestore, reads the caller's uid from the intent and attaches an adapter backed by
 * arrCurrentUserBlockingList. It then fetches the user's document, fills that list from the keys
 * of its blockings map and refreshes the adapter. Each row loads a profile image and a user id
 * from two other collections and caches them in the two maps. Tapping the avatar or name returns
 * that uid to the caller, while the button rewrites the user document through requestBlock.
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
import com.obsatia.drawingdiary.model.FollowDTO
import kotlinx.android.synthetic.main.activity_block.*
import kotlinx.android.synthetic.main.item_block.view.*

class BlockActivity: AppCompatActivity(){


    var auth: FirebaseAuth? = null
    var firestore: FirebaseFirestore? = null
    var docId: String? = null
    var followDTO: FollowDTO? = null
    // Backing list shared by the adapter and getBlocking; it is only appended to, so an unblocked
    // row stays listed with its button hidden.
    var arrCurrentUserBlockingList : ArrayList<String> = ArrayList()
    var currentUserUid: String? = null
    // Caches keyed by uid and written during row binding; mapUserId supplies the name label text.
    val mapUserId = HashMap<String, String>()
    val mapUserProfileImgUrl = HashMap<String, String>()

    var currentUserUserId: String? = null
    var destinationUid: String? = null
    var destinationUserId: String? = null
    var mGlideRequestManager: RequestManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block)

        // Order matters: Glide and Firestore must exist before rows bind or the fetch starts, and
        // currentUserUid must be set before getBlocking dereferences it with !!.
        onLoadGlide()
        onLoadFirebase()
        onGetStringExtra()
        // The adapter is attached while the list is still empty, so the later notifyDataSetChanged
        // has something to refresh.
        onLoadAdapter()
        getBlocking()

    }

    private fun onGetStringExtra() {
        // Null when the caller passes no extra, in which case getBlocking throws on its !!.
        currentUserUid = intent.getStringExtra("currentUserUid")
    }


    private fun getBlocking(){
        firestore?.collection("users")?.document(currentUserUid!!)?.get()
            ?.addOnCompleteListener {task ->
                if(task.isSuccessful){

                    // A missing users document maps to null, which leaves the list empty and
                    // tv_no_block visible.
                    followDTO = task.result?.toObject(FollowDTO::class.java)

                    if(followDTO != null){
                        // Assumes blockings is non-null whenever the document exists; the !!
                        // throws otherwise.
                        for(s in (followDTO?.blockings?.keys)!!){
                            arrCurrentUserBlockingList.add(s)
                        }
                        if(arrCurrentUserBlockingList.isNotEmpty()){
                            tv_no_block.visibility = View.GONE
                        }
                    }
                }
                // Runs on both success and failure, so the spinner is hidden even when the fetch
                // fails.
                progress_bar_from_block.visibility = View.GONE
                user_recyclerview_from_block?.visibility = View.VISIBLE

                runOnUiThread {
                    user_recyclerview_from_block?.adapter!!.notifyDataSetChanged()
                }
            }


    }

    private fun onLoadFirebase() {
        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
    }

    private fun onLoadGlide() {
        mGlideRequestManager = Glide.with(this)
    }

    fun onLoadAdapter(){
        user_recyclerview_from_block?.adapter = UserRecyclerViewAdapter(arrCurrentUserBlockingList)
        user_recyclerview_from_block?.layoutManager = LinearLayoutManager(this)

    }

    // Toggles one uid in followDTO: a present key is removed and blockingCount drops by one, an
    // absent key is added and the count rises by one. For example, a count of 3 with the uid
    // present becomes 2. The whole object is then written back.
    fun requestBlock(uid: String){

        if(followDTO == null){

            followDTO?.blockingCount = 1

            followDTO?.blockings?.put(uid,true)

        }

        if(followDTO?.blockings?.containsKey(uid)!!){
            //Cancel Blocking

            followDTO?.blockingCount = followDTO?.blockingCount?.minus(1)!!

            followDTO?.blockings?.remove(uid)

        } else {

            followDTO?.blockingCount = followDTO?.blockingCount?.plus(1)!!

            followDTO?.blockings?.put(uid, true)


        }

        // set without merge options replaces the users document with exactly the fields of
        // followDTO.
        FirebaseFirestore.getInstance().collection("users").document(currentUserUid!!).set(followDTO!!)


    }


    // Rows are read from the activity's list rather than from the constructor argument.
    inner class UserRecyclerViewAdapter(arrUids : ArrayList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_block, parent, false)

            return CustomViewHolder(view)
        }

        private inner class CustomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder.itemView
            /**
             * The uid is captured once, so each click handler and button acts on the user bound
             * here.
             */
            val uid = arrCurrentUserBlockingList[position]

            /**
             * Both lookups are asynchronous and write into the view captured at bind time, unless
             * it was rebound to another row meanwhile.
             */
            FirebaseFirestore.getInstance()?.collection("profileImages")?.document(uid)?.get()
                ?.addOnCompleteListener {task ->
                    if(task.isSuccessful && holder.adapterPosition == position){
                        val document = task.result!!
                        val url = document["image"]
                        if(url !=null) {
                            mapUserProfileImgUrl.put(uid, url.toString())
                            // The avatar is circle-cropped to 50x50, and Glide picks the disk
                            // cache strategy.
                            val requestOptions = RequestOptions().diskCacheStrategy(
                                DiskCacheStrategy.AUTOMATIC
                            ).skipMemoryCache(false).circleCrop()

                                .priority(Priority.IMMEDIATE)
                            mGlideRequestManager!!.load(url)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .centerCrop().override(50, 50).apply(requestOptions)
                                .into(viewHolder.commentviewitem_imageview_profile)

                        } else {
                            // A document without an image field falls back to the default account
                            // icon.
                            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
                                .setImageResource(R.drawable.ic_account_circle_black_24dp)
                        }

                    }

                }


            FirebaseFirestore.getInstance().collection("userId")?.document(uid)?.get()
                ?.addOnCompleteListener {task ->
                    if(task.isSuccessful && holder.adapterPosition == position){
                        val document = task.result!!
                        val userId = document["userId"] as String?

                        // A deleted account has no userId and shows no name.
                        userId?.let { mapUserId.put(uid, it) }
                        // The label is read back from the cache, so a missing userId shows any
                        // name cached earlier, or null if none was.
                        viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile).text = mapUserId[uid]
                    }
                }

            viewHolder.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setOnClickListener {
                // The uid is looked up by the bind-time position when the click happens, and that
                // uid is handed back to the caller.
                onLoadUserFragment(arrCurrentUserBlockingList[position])
            }
            viewHolder.findViewById<TextView>(R.id.commentviewitem_textview_profile).setOnClickListener {
                onLoadUserFragment(arrCurrentUserBlockingList[position])
            }

            if(arrCurrentUserBlockingList.contains(uid))
            /**
             * Every listed uid passes this check, so the button label reads as unblock.
             */
            viewHolder.findViewById<Button>(R.id.btn_block).setText(R.string.txt_unblocking)
            // A recycled row shows the button again unless its user was unblocked here.
            viewHolder.findViewById<Button>(R.id.btn_block).visibility = if (followDTO?.blockings?.containsKey(uid) == true) View.VISIBLE else View.INVISIBLE
            /**
             * The button hides immediately without waiting for the Firestore write to finish.
             */
            viewHolder.findViewById<Button>(R.id.btn_block).setOnClickListener {
                requestBlock(uid)
                viewHolder.findViewById<Button>(R.id.btn_block).visibility = View.INVISIBLE
            }

        }

        /**
         * Returns the uid to the launching activity as RESULT_OK data and closes this screen; the
         * caller decides what to open.
         */
        fun onLoadUserFragment(destinationUid: String) {
            val intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            setResult(Activity.RESULT_OK, intent)
            finish()

        }

        override fun getItemCount(): Int {
            // Rows appear only after getBlocking has filled the shared list.
            return arrCurrentUserBlockingList.size
        }

    }

    override fun onStop() {
        super.onStop()


    }





}
