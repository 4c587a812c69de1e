/*
 * Shows the signed-in user's notifications in a list. onViewCreated loads a native ad unless the
 * user is subscribed, copies the Firebase handles and ids from MainActivity, and then attaches the
 * adapter. The adapter's init runs one Firestore query for the newest alarms sent to the current
 * uid. Each row binding then fetches that sender's profile image and userId on its own. Those
 * results go into two maps shared by all rows, and the alarm's kind picks both the row text and
 * where a tap leads. onLoadFirebase must run before the adapter is built, because the adapter's
 * init reads firestore and currentUserUid.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView

class AlarmFragment:Fragment() {
    /**
     * Name of the SharedPreferences file that holds the "isSubscribe" flag read in onLoadAds.
     */
    val PREFS_NAME = "com.obsatia.drawingdiary"

    var auth: FirebaseAuth? = null
    var firestore: FirebaseFirestore? = null
    var storage: FirebaseStorage? = null
    /**
     * Root view kept from onCreateView; onSetRecyclerView dereferences it with !!, so that method
     * is only valid after inflation.
     */
    var viewOnFragment: View? = null
    /**
     * Copied from MainActivity.userId and passed on to MessageActivity when a kind-5 row is
     * tapped.
     */
    var currentUserUserId: String? = null
    var currentUserUid: String? = null
    /**
     * Shared by every row: each bind overwrites it with that row's uid before starting the userId
     * lookup.
     */
    var destinationUid: String? = null
    /**
     * Also shared by every row: each completed userId lookup overwrites it, and the row text is
     * built from it.
     */
    var destinationUserId: String? = null

    var adLoader: AdLoader? = null
    /**
     * Cache from uid to profile drawable, so later binds for the same sender skip the Firestore
     * lookup.
     */
    val mapUserProfileImg = java.util.HashMap<String, Drawable>()
    /**
     * Cache from uid to userId, filled by bind lookups and read when a message alarm is tapped; an
     * entry is missing until its lookup has succeeded.
     */
    val mapUserId = HashMap<String, String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewOnFragment = inflater.inflate(R.layout.fragment_alarm, container, false)

        return viewOnFragment
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onLoadFirebase comes before onSetRecyclerView because the adapter's init uses
        // firestore!! and currentUserUid at construction.
        onLoadAds()
        onLoadFirebase()
        onSetRecyclerView()
    }

    private fun onSetRecyclerView() {
        viewOnFragment!!.findViewById<RecyclerView>(R.id.alarmframgent_recyclerview).adapter =
            AlarmRecyclerViewAdapter()
        viewOnFragment!!.findViewById<RecyclerView>(R.id.alarmframgent_recyclerview).layoutManager =
            LinearLayoutManager(activity)
    }
    private fun onLoadAds() {
        // With no attached activity, no ad is requested and the template keeps its layout
        // visibility.
        if (activity != null) {
            val isSub = activity!!.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE
            ).getBoolean("isSubscribe", false)

            // Subscribed users skip both MobileAds initialization and the request.
            if (!isSub) {
                MobileAds.initialize(context)
                requestAds()
            }
        }
    }

    private fun requestAds() {
        val builder =
                AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                        .forUnifiedNativeAd { unifiedNativeAd ->
                            view?.findViewById<TemplateView>(R.id.my_small_ad_template)?.visibility =
                                    View.VISIBLE

                            // The template is made visible for any delivered ad, but the ad is
                            // attached only once the loader reports that no load is still in
                            // progress.
                            if (!adLoader!!.isLoading) {
                                view?.findViewById<TemplateView>(R.id.my_small_ad_template)?.setNativeAd(
                                        unifiedNativeAd
                                )
                            }
                        }
                        .withAdListener(object : AdListener() {
                            // A failed load hides the template, so no empty ad slot is left on
                            // screen.
                            override fun onAdFailedToLoad(errorCode: Int) {
                                view?.findViewById<TemplateView>(R.id.my_small_ad_template)?.visibility =
                                        View.GONE
                            }
                        })
                        .withNativeAdOptions(
                                NativeAdOptions.Builder()
                                        .build()
                        )
                        .build()

        // adLoader is assigned before loadAd, so the ad callback's adLoader!! finds a non-null
        // loader.
        adLoader = builder
        adLoader!!.loadAd(AdRequest.Builder().build())
    }


    fun onLoadFirebase() {
        // Casts throw if the fragment is hosted by any other activity.
        auth = (activity as MainActivity).auth
        firestore = (activity as MainActivity).firestore
        storage = (activity as MainActivity).storage
        currentUserUserId = (activity as MainActivity).userId
        // Null when nobody is signed in; the alarm query then filters destinationUid against null.
        currentUserUid = auth?.currentUser?.uid
    }

    inner class AlarmRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Filled only by the asynchronous query below, so getItemCount returns 0 until that query
         * finishes.
         */
        val alarmDTOList: ArrayList<AlarmDTO>

        init {
            alarmDTOList = ArrayList()
            val currentUserUid = currentUserUid

            alarmDTOList.clear()

            // Fetches at most 25 alarms whose destinationUid is the current uid, newest timestamp
            // first; a failed query leaves the list empty.
            firestore!!.collection("alarms") //알람에서 정렬
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .whereEqualTo("destinationUid", currentUserUid)
                    .limit(25)
                    .get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (snapshot in task.result!!.documents) {
                                val alarmDTO = snapshot.toObject(AlarmDTO::class.java)
                                // Documents are added in query order, so position 0 is the most
                                // recent alarm.
                                alarmDTOList.add(alarmDTO!!)
                            }

                            // The progress bar is hidden only on success, so after a failure the
                            // spinner stays visible.
                            if (activity != null) activity!!.runOnUiThread { notifyDataSetChanged() }
                            view?.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_alarm)?.visibility =
                                View.GONE
                        }
                    }
        }

        /**
         * Rows reuse the comment item layout; its text view shows the alarm message.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_comment, parent, false)

            return CustomViewHolder(view)
        }

        inner class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView


            val profileImage = view.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
            val commentTextView = view.findViewById<TextView>(R.id.commentviewitem_textview_comment)

            /**
             * Each row is reset to the placeholder icon and empty text before the async lookups
             * start. This keeps a recycled row from showing the previous alarm's picture or text
             * meanwhile.
             */
            view.findViewById<ImageView>(R.id.commentviewitem_imageview_profile)
                .setImageResource(R.drawable.ic_account_circle_black_24dp)
            view.findViewById<TextView>(R.id.commentviewitem_textview_comment).text = ""
            val textView_timestamp = view.findViewById<TextView>(R.id.commentviewitem_textview_time)

            val timeConverter = TimeConverter()
            /**
             * timestamp must be non-null, or the !! throws during binding.
             */
            textView_timestamp.text = timeConverter.convertLongToTime(alarmDTOList[position].timestamp!!)

            /**
             * position is captured at bind time and is used later to index alarmDTOList.
             */
            profileImage.setOnClickListener {
                onLoadAccountFragment(position)
            }

            commentTextView.setOnClickListener {
                // An alarm without a docId opens nothing and shows the load-failure toast.
                if (alarmDTOList[position].docId != null) {
                    // Kind 5 opens MessageActivity. destinationUserId comes from mapUserId and is
                    // null if that sender's userId lookup has not completed yet.
                    if (alarmDTOList[position].kind == 5){
                        //쪽지 넘기기
                        val uid = alarmDTOList[position].uid
                        val intent = Intent(context, MessageActivity::class.java)
                        intent.putExtra("destinationUid", uid)
                        intent.putExtra("destinationUserId", uid?.let { mapUserId[it] })
                        intent.putExtra("docId", alarmDTOList[position].docId)
                        intent.putExtra("currentUserUid", currentUserUid)
                        intent.putExtra("currentUserUserId", currentUserUserId)
                        startActivity(intent)
                    } else {
                        // Every other kind opens DrawingListFragment for the docId, added over
                        // main_content and pushed on the back stack so Back returns here.
                        val drawingListFragment = DrawingListFragment()
                        val bundle = Bundle()
                        bundle.putString("docId", alarmDTOList[position].docId!!)
                        drawingListFragment.arguments = bundle
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .add(R.id.main_content, drawingListFragment)
                            .addToBackStack(null)
                            .commit()
                    }
                } else {
                    Toast.makeText(
                        context, getString(R.string.action_fail_load_post),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

            /**
             * Only the first bind of a sender fetches from profileImages; later binds take the
             * cached drawable in the else branch.
             */
            if (!mapUserProfileImg.containsKey(alarmDTOList[position].uid!!)) {
                //Change profile Image
                firestore!!.collection("profileImages").document(alarmDTOList[position].uid!!)
                    .get().addOnCompleteListener { task ->
                        // A row recycled for another alarm meanwhile keeps its own picture.
                        if (task.isSuccessful && holder.adapterPosition == position) {
                            // A present "image" field is loaded through Glide with a circle crop;
                            // a missing field or detached activity falls back to the placeholder.
                            val url = task.result!!["image"]
                            if (url != null && activity != null) {
                                Glide.with(activity!!)
                                    .load(url)
                                    .apply(RequestOptions().circleCrop())
                                    .into(profileImage)
                            } else {
                                profileImage.setImageResource(R.drawable.ic_account_circle_black_24dp)
                            }

                            // Glide loads asynchronously, so the cached drawable is whatever the
                            // ImageView holds at the moment this callback runs.
                            if (profileImage.drawable != null) {
                                mapUserProfileImg.put(
                                    alarmDTOList[position].uid!!,
                                    profileImage.drawable
                                )
                            }
                        }
                    }
            } else {
                // Cache hit: the drawable is set directly, with no network call.
                profileImage.setImageDrawable(mapUserProfileImg[alarmDTOList[position].uid!!])
            }

            //get userId
            destinationUid = alarmDTOList[position].uid!!
            /**
             * Unlike the image, this lookup has no cache check and runs on every bind, including
             * rebinds of the same row.
             */
            firestore!!.collection("userId").document(destinationUid!!)
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val result = task.result
                        destinationUserId = result!!.get("userId") as String?
                        destinationUserId?.let { mapUserId[alarmDTOList[position].uid!!] = it }
                        // A row recycled for another alarm meanwhile keeps that alarm's text.
                        if (holder.adapterPosition != position) return@addOnCompleteListener

                        // The kind selects the string appended to the userId. For example, kind 1
                        // gives userId + alarm_who + message + alarm_comment, and kind 2 gives
                        // userId + alarm_follow. Any kind outside 0..5 leaves the text empty.
                        when (alarmDTOList[position].kind) {
                            0 -> {
                                if (activity != null) {
                                    val str_0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_favorite)
                                    commentTextView.text = str_0
                                }
                            }

                            1 -> {
                                if (activity != null) {
                                    val str_0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_who) +
                                                alarmDTOList[position].message + activity!!.getString(
                                                    R.string.alarm_comment
                                            )
                                    commentTextView.text = str_0
                                }
                            }

                            2 -> {
                                if (activity != null) {
                                    val str_0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_follow)
                                    commentTextView.text = str_0
                                }
                            }

                            3 -> {
                                if (activity != null) {
                                    val str0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_post)
                                    commentTextView.text = str0
                                }
                            }

                            4 -> {
                                if (activity != null) {
                                    val str_0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_warning)
                                    commentTextView.text = str_0
                                }
                            }

                            5 -> {
                                if (activity != null) {
                                    val str_0 =
                                            destinationUserId + activity!!.getString(R.string.alarm_message)
                                    commentTextView.text = str_0
                                }
                            }
                        }
                    }
                }
        }

        /**
         * Opens the sender's UserFragment over main_content with a back stack entry. This uses the
         * fragment's own fragmentManager, which throws if the fragment is detached.
         */
        fun onLoadAccountFragment(position: Int) {
            val userFragment = UserFragment()
            val bundle = Bundle()
            bundle.putString("destinationUid", alarmDTOList[position].uid)
            userFragment.arguments = bundle
            fragmentManager!!.beginTransaction()
                .add(R.id.main_content, userFragment)
                .addToBackStack(null)
                .commit()
        }

        /**
         * Counts only the alarms the query has returned so far: zero until it completes, at most
         * 25 after.
         */
        override fun getItemCount(): Int {
            return alarmDTOList.size
        }
    }
}
