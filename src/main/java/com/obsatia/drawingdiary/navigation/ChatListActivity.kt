/*
 * Shows the signed-in user's chats as a list. Each row has the partner's id, profile image, last
 * message and time, and a row can open a conversation or hand the partner back to the caller. Chat
 * documents are read once. Then, for each chat, its newest message, the partner's id and the
 * partner's profile image are fetched in separate callbacks that fill three maps keyed by partner
 * uid. onCheckComplete runs after those callbacks and shows and refreshes the list only once every
 * member of every listed chat has an entry in mapUserId. The adapter reads the activity's
 * arrMessageDTO field and the maps at bind time, so a replaced list or a newly filled map appears
 * on the next notifyDataSetChanged.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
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
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.MessageDTO
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView

class ChatListActivity : AppCompatActivity() {
    /**
     * Name of the shared-preferences file that onLoadAds reads the subscription flag from.
     */
    val PREFS_NAME = "com.obsatia.drawingdiary"
    var firestore: FirebaseFirestore? = null
    var storage: FirebaseStorage? = null
    var user: FirebaseUser? = null
    /**
     * Set first from the launching intent's extra, then replaced in onLoadFirebase by the
     * signed-in user's uid. Every query key and partner lookup compares against this value.
     */
    var currentUserUid: String? = null
    var currentUserUserId: String? = null
    var mGlideRequestManager: RequestManager? = null
    var adLoader: AdLoader? = null
    /**
     * Request code passed to startActivityForResult when MessageActivity is opened.
     */
    val REQUEST_MESSAGE = 4
    /**
     * Maps a uid to its display id, for chat partners and for the current user. A partner with no
     * record is stored as an empty string, so the completeness check in onCheckComplete still
     * passes for that partner.
     */
    val mapUserId:HashMap<String, String> = HashMap()
    /**
     * Holds entries only for uids whose profileImages document has an image field. Rows for other
     * partners keep the default icon.
     */
    val mapUserProfileImgUrl:HashMap<String, String> = HashMap()
    /**
     * Reassigned once all last-message lookups finish. The adapter reads this field on each bind
     * rather than keeping the list it was built with, so the new list shows after
     * notifyDataSetChanged.
     */
    var arrMessageDTO: ArrayList<MessageDTO> = ArrayList()
    /**
     * Last-message preview per partner uid: the message text, a fixed label for an image-only
     * message, or empty when the chat has no readable message.
     */
    var mapDestinationUidComment:HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onGetStringExtra()
        onLoadGlide()
        // Must run before onSetRecycler. onLoadChatTable, started there, queries through firestore
        // and builds its key from the uid set here; with firestore still null, the ?. chain would
        // skip the query.
        onLoadFirebase()
        onLoadAds()
        onSetRecycler()
    }
    private fun onLoadGlide() {
        mGlideRequestManager = Glide.with(this)
    }
    private fun onLoadAds() {
        //admob
        val settings = getSharedPreferences(PREFS_NAME, 0)
        // Subscribers skip both SDK initialization and the ad request. The default false means ads
        // load whenever the flag was never written.
        val isSubSC = settings.getBoolean("isSubscribe", false)
        if(!isSubSC) {
            MobileAds.initialize(this)
            requestAds()
        }
    }
    fun requestAds() {
        val builder = AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        // The loaded-ad callback makes the template visible, but hands it the ad only once the
        // loader reports that no more ads are loading.
        adLoader = builder.forUnifiedNativeAd { unifiedNativeAd ->
            val myTemplate = findViewById(R.id.my_small_ad_template) as TemplateView
            myTemplate.visibility = View.VISIBLE
            if (!adLoader!!.isLoading) {
                // The AdLoader has finished loading ads.
                val myTemplate2:TemplateView=findViewById(R.id.my_small_ad_template) as TemplateView
                myTemplate2.setNativeAd(unifiedNativeAd)
            }
        }.withAdListener(object : AdListener() {
            // On failure the template is hidden so no empty ad slot stays on screen.
            override fun onAdFailedToLoad(errorCode: Int) {
                val myTemplate = findViewById(R.id.my_small_ad_template) as TemplateView
                myTemplate.visibility = View.GONE
            }
        }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
        if (adLoader != null) {
            adLoader!!.loadAd(AdRequest.Builder().build())
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
    /**
     * Up in the action bar behaves like Back. The method returns false for every item, handled or
     * not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return false
    }
    private fun onSetRecycler() {
        // The list stays hidden until onCheckComplete decides every row can be filled.
        findViewById<RecyclerView>(R.id.chat_recyclerview).adapter=ChatRecyclerViewAdapter(arrMessageDTO)
        findViewById<RecyclerView>(R.id.chat_recyclerview).layoutManager= LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.chat_recyclerview).visibility=GONE
        onLoadChatTable()
    }
    private fun onGetStringExtra() {
        currentUserUid=intent.getStringExtra("currentUserUid")
    }
    private fun onLoadFirebase() {
        firestore = FirebaseFirestore.getInstance()
        user = FirebaseAuth.getInstance().currentUser
        storage = FirebaseStorage.getInstance("gs://storage-bucket.example")
        // This replaces any uid passed in the intent. With no signed-in user the own-id lookup
        // below is skipped.
        currentUserUid=user?.uid
        if (currentUserUid != null){
            //본인 아이디 가져오기
            firestore?.collection("userId")?.document(currentUserUid!!)?.get()?.addOnCompleteListener {
                if (it.isSuccessful){
                    val userId = it.result!!.get("userId") as String?
                    mapUserId.put(currentUserUid!!, userId!!)
                    // Called here too because this lookup can finish after the chat lookups.
                    // Whichever callback completes the map is the one that shows the list.
                    onCheckComplete(arrMessageDTO, mapUserId)
                }
            }
        }
    }
    private fun onLoadChatTable() {
        // Chats hold a users map from uid to a number, which onLoadMessageActivity sets to the
        // current time. Filtering on the field path for this uid above 0 keeps only this user's
        // chats, and ordering on it lists them most recent first.
        val keyChat= "users".plus(".").plus(currentUserUid)
        firestore
            ?.collection("chat")
            ?.whereGreaterThan(keyChat, 0)
            ?.orderBy(keyChat, Query.Direction.DESCENDING)
            ?.get()
            ?.addOnCompleteListener {
                if (it.isSuccessful) {
                    for (snapshot in it.result!!.documents) {
                        val messageDTO = snapshot.toObject(MessageDTO::class.java)!!
                        arrMessageDTO.add(messageDTO)
                    }
                    // intIdx counts finished last-message lookups, and arrMessageDTOTemp collects
                    // the chats that survive. Task listeners added without an executor run on the
                    // main thread, so the counter changes one callback at a time.
                    var intIdx = 0
                    var arrMessageDTOTemp = ArrayList<MessageDTO>()

                    for (messageDTO in arrMessageDTO) {
                        FirebaseFirestore.getInstance()
                            ?.collection("chat")
                            ?.document(messageDTO.docId!!)
                            ?.collection("message")
                            ?.orderBy("timestamp", Query.Direction.DESCENDING)
                            ?.limit(1)
                            ?.get()
                            ?.addOnCompleteListener {
                                // Counted before anything else, so a failed lookup still moves the
                                // count toward arrMessageDTO.size.
                                intIdx++
                                var destinationUid: String? = null // 채팅을 당하는 아이디
                                // The partner is the first uid in users other than the current
                                // user. Each chat must have such a member; otherwise
                                // destinationUid stays null and the !! below throws.
                                for (userUid in messageDTO.users.keys) {
                                    if (currentUserUid != userUid) {
                                        destinationUid = userUid
                                        break
                                    }
                                }
                                // Skipped when the partner's id is already in the map, so a
                                // partner who appears in several chats needs no further read once
                                // the id is stored.
                                if (!mapUserId.containsKey(destinationUid!!)) {
                                    FirebaseFirestore.getInstance()
                                        ?.collection("userId")
                                        ?.document(destinationUid!!)
                                        ?.get()
                                        ?.addOnCompleteListener {
                                            if (it.isSuccessful) {
                                                val userId =
                                                    it.result!!.get("userId") as String?
                                                // A partner without a userId record shows no name.
                                                mapUserId.put(destinationUid!!, userId ?: "")
                                                onCheckComplete(arrMessageDTO, mapUserId)
                                            }
                                        }
                                }
                                if (!mapUserProfileImgUrl.containsKey(destinationUid!!)) {
                                    FirebaseFirestore.getInstance()
                                        ?.collection("profileImages")
                                        ?.document(destinationUid!!)
                                        ?.get()
                                        ?.addOnCompleteListener {
                                            if (it.isSuccessful) {
                                                val targetProfileImgUrl =
                                                    it.result!!.get("image")
                                                if( targetProfileImgUrl!=null) {
                                                    mapUserProfileImgUrl.put(
                                                        destinationUid!!,
                                                        targetProfileImgUrl.toString()
                                                    )
                                                }
                                                // Called even when there is no image, so rows are
                                                // rebound once this profile lookup completes.
                                                onCheckComplete(arrMessageDTO, mapUserId)
                                            }
                                        }
                                }
                                // A chat with no messages, or whose last message could not be
                                // read, gets an empty preview and is not added to
                                // arrMessageDTOTemp, so it drops out of the list.
                                if (!it.isSuccessful || it.result!!.isEmpty) {
                                    if (!mapDestinationUidComment.containsKey(destinationUid!!)) {
                                        mapDestinationUidComment.put(
                                            destinationUid!!,
                                            ""
                                        )
                                    }
                                } else {
                                    for (snapshot in it.result!!.documents) {
                                        val comment =
                                            snapshot.toObject(MessageDTO.Comment::class.java)!!
                                        // Blank text with an image gives the fixed label. Blank
                                        // text with no image leaves any earlier preview for this
                                        // partner unchanged.
                                        if (comment.comment.isNullOrBlank()) {
                                            if (!comment.imageUrl.isNullOrBlank()) {
                                                mapDestinationUidComment.put(
                                                    destinationUid!!,
                                                    "\uc0ac\uc9c4 \ucca8\ubd80"
                                                )
                                            }
                                        } else {
                                            mapDestinationUidComment.put(
                                                destinationUid!!,
                                                comment.comment.toString()
                                            )
                                        }
                                    }
                                    // Only chats with a readable last message are carried into the
                                    // new list.
                                    arrMessageDTOTemp.add(messageDTO)
                                }

                                // True only in the callback that finishes last. For example, with
                                // three chats the callbacks may finish in any order, and whichever
                                // one finishes third raises intIdx to 3 and rebuilds the list.
                                if (intIdx == arrMessageDTO.size) {
                                    arrMessageDTO = arrMessageDTOTemp
                                    val sorted =
                                        arrMessageDTO.sortedWith(compareBy { it.timestamp }).reversed()
                                    arrMessageDTO = ArrayList(sorted)
                                    if (arrMessageDTO.size == 0) {
                                        findViewById<TextView>(R.id.tv_no_chart).visibility =
                                            VISIBLE
                                    }
                                    onCheckComplete(arrMessageDTO, mapUserId)
                                }
                            }
                    }

                    // Hidden as soon as the per-chat lookups are started, not when they finish.
                    findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_chat).visibility =
                        GONE
                }
            }

    }
    /**
     * Callers pass the activity field as it stands when they run. Before the last-message lookups
     * finish, that is the unfiltered, unsorted chat list.
     */
    fun onCheckComplete(arrMessageDTO: ArrayList<MessageDTO>, mapUserId: HashMap<String, String> ) {
        // The list is complete when mapUserId holds the ids of everyone in its chats, the current
        // user's own id included.
        if(arrMessageDTO.isNotEmpty() && arrMessageDTO.all { it.users.keys.all(mapUserId::containsKey) }){
            findViewById<RecyclerView>(R.id.chat_recyclerview).visibility=VISIBLE
            runOnUiThread{
                // notifyDataSetChanged makes the adapter rebind every row from the current maps,
                // so ids and images that arrive later appear in their rows.
                findViewById<RecyclerView>(R.id.chat_recyclerview).adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }
    /**
     * The constructor parameter is not a property. Inside the members, arrMessageDTO therefore
     * resolves to the activity's field, not to the list passed here.
     */
    inner class ChatRecyclerViewAdapter (arrMessageDTO: ArrayList<MessageDTO>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
            return CustomViewHolder(itemView)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            onSetViewHolder(holder, position)
        }
        private fun onSetViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var destinationUid: String?=null // 채팅을 당하는 아이디
            for (userUid in arrMessageDTO[position].users.keys) {
                if(currentUserUid!=userUid){
                    destinationUid=userUid
                    break
                }
            }

            // Views are reset first because holders are recycled and would otherwise keep the
            // previous row's image and text.
            holder.itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_profile).text=""
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_chat).text=""
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_time).text= TimeConverter().convertLongToTime(arrMessageDTO[position].timestamp!!)

            //setProfileImageWithGlide
            if(mapUserProfileImgUrl.containsKey(destinationUid!!)){
                val profileImageUrl=  mapUserProfileImgUrl.get(destinationUid!!)
                val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .circleCrop()
                    .priority(Priority.IMMEDIATE )
                mGlideRequestManager!!
                    .load(profileImageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .override(50, 50)
                    .apply(options)
                    .into(holder.itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile))
            }else{
                holder.itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
            }

            //setUserName
            if(mapUserId.containsKey(destinationUid!!)){
                holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_profile).text=
                    mapUserId.get(destinationUid!!)
            }

            //lastMessage
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_chat).text=
                mapDestinationUidComment.get(destinationUid!!)

            // Tapping the image returns the partner to the caller. Tapping the name or the preview
            // opens the conversation.
            holder.itemView.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setOnClickListener{
                onLoadUserFragment(destinationUid!!)
            }
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_profile).setOnClickListener{
                onLoadMessageActivity(arrMessageDTO[position], destinationUid!!)
            }
            holder.itemView.findViewById<TextView>(R.id.commentviewitem_textview_chat).setOnClickListener{
                onLoadMessageActivity(arrMessageDTO[position], destinationUid!!)
            }
        }
        fun onLoadMessageActivity(
            messageDTO: MessageDTO,
            destinationUid: String
        ) {
            findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_chat).visibility=VISIBLE
            findViewById<RecyclerView>(R.id.chat_recyclerview).visibility= GONE
            // The chat's timestamp and the current user's entry in users both become now. The chat
            // query orders by that entry, so this chat sorts first on the next load.
            val timestamp = System.currentTimeMillis()
            messageDTO.timestamp=timestamp
            messageDTO.users.put(currentUserUid!!, timestamp)
            // MessageActivity opens only after the write succeeds. Until then the spinner shows
            // and the list stays hidden; a failed write shows the list again.
            firestore?.collection("chat")?.document(messageDTO.docId!!)?.set(messageDTO)?.addOnSuccessListener {
                val intent = Intent(this@ChatListActivity, MessageActivity::class.java)
                intent.putExtra("destinationUid", destinationUid)
                // Both ids come from mapUserId, so each extra is null if the matching id lookup
                // has not finished.
                intent.putExtra("destinationUserId", mapUserId.get(destinationUid))
                intent.putExtra("docId", messageDTO.docId)
                intent.putExtra("currentUserUid", currentUserUid!!)
                intent.putExtra("currentUserUserId", mapUserId.get(currentUserUid!!))
                startActivityForResult(intent, REQUEST_MESSAGE)
                findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_chat).visibility=
                    GONE
                findViewById<RecyclerView>(R.id.chat_recyclerview).visibility= VISIBLE
            }?.addOnFailureListener {
                findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_chat).visibility = GONE
                findViewById<RecyclerView>(R.id.chat_recyclerview).visibility = VISIBLE
            }
        }
        /**
         * Returns the chosen partner uid to the activity that started this one and closes the list
         * without opening a chat.
         */
        fun onLoadUserFragment(destinationUid: String) {
            val intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        override fun getItemCount(): Int {
            // Reads the activity field, so the count follows each reassignment of arrMessageDTO.
            return arrMessageDTO.size
        }

        private inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }
    }
}
