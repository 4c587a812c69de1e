/*
 * Shows a user's follower and following lists as two tabs, opened with the target uid and the
 * current user's uid and user id as intent extras. onCreate sets up Firebase, reads the extras,
 * then either shows a native ad or goes straight to loading. Both paths end in getFollowing, which
 * reads the current user's followings and builds the tab pager. requestFollow toggles a follow
 * with two separate Firestore transactions, one on each user's document. followerAlarm stores an
 * alarm document and sends a push. currentUserUid, firestore and arrCurrentUserFollowingList are
 * shared across these methods.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.util.CopyrightKeeper
import com.obsatia.drawingdiary.util.FcmPush
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FollowListActivity : AppCompatActivity() {

    /**
     * Name of the SharedPreferences file that onLoadAds reads for the "isSubscribe" flag.
     */
    val PREFS_NAME = "com.obsatia.drawingdiary"

    var uid = ""
    var currentUserUid: String? = null
    var currentUserUserId: String? = null
    /**
     * getFollowing appends the uids the current user follows, then currentUserUid itself; nothing
     * here clears the list, so repeated calls add duplicates.
     */
    var arrCurrentUserFollowingList: ArrayList<String> = ArrayList()

    /**
     * Null until onLoadFirebase runs; later methods reach it through !! or ?.
     */
    var firestore: FirebaseFirestore? = null
    var auth: FirebaseAuth? = null
    /**
     * Created last in onCreate; followerAlarm calls it with ?., so the push is skipped while it is
     * null.
     */
    var fcmPush: FcmPush? = null

    // Ads objects
    var adLoader: AdLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_list)

        val mCopyrightKeeper = CopyrightKeeper()
        // Applied to this activity's window before any content loads.
        mCopyrightKeeper.onSetPreventScreenshot(window)

        // Load Firebase
        onLoadFirebase()

        // Get String Extra
        onGetStringExtra()

        // Load Ads (after Firebase and the extras: getFollowing needs both)
        onLoadAds()

        onLoadFcmPush()
    }

    private fun onLoadFcmPush() {
        fcmPush = FcmPush()
    }

    private fun onGetStringExtra() {
        // The destinationUid extra is required, and !! throws if it is absent; the other two may
        // be null, but getFollowing and requestFollow dereference currentUserUid with !!.
        uid = this.intent.getStringExtra("destinationUid")!!
        currentUserUid = this.intent.getStringExtra("currentUserUid")
        currentUserUserId = this.intent.getStringExtra("currentUserUserId")
    }

    private fun onLoadFirebase() {
        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
    }

    // Ads
    private fun onLoadAds() {
        val loading =
            findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_follow)
        // The spinner stays visible until getFollowing's completion listener hides it.
        loading.visibility = View.VISIBLE

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val mIsSubscribe = prefs.getBoolean("isSubscribe", false)
        // Either branch ends in getFollowing: directly for subscribers, or from an ad callback in
        // requestAds.
        if (!mIsSubscribe) {
            MobileAds.initialize(this)
            requestAds()
        } else getFollowing()
    }

    fun requestAds() {
        adLoader = AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd { unifiedNativeAd ->
                findViewById<TemplateView>(R.id.my_small_ad_template).visibility =
                    View.VISIBLE

                // Show the ad.
                if (adLoader!!.isLoading) {
                    // The AdLoader is still loading ads.
                    // Expect more adLoaded or onAdFailedToLoad callbacks.
                } else {
                    // The AdLoader has finished loading ads.
                    findViewById<TemplateView>(R.id.my_small_ad_template).setNativeAd(
                        unifiedNativeAd
                    )
                }
                // Runs for every native ad delivered, even while the loader is still loading, so
                // getFollowing may be called more than once.
                getFollowing()
            }
            .withAdListener(object : AdListener() {
                // A failed ad hides the template and still loads the lists, so the screen does not
                // stay on the spinner.
                override fun onAdFailedToLoad(errorCode: Int) {
                    findViewById<TemplateView>(R.id.my_small_ad_template).visibility =
                        View.GONE
                    getFollowing()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        // The request is asynchronous; results arrive only in the callbacks above.
        adLoader?.loadAd(AdRequest.Builder().build())
    }

    fun onLoadAdapter() {
        val adapter =
            HomePagerAdapter(
                supportFragmentManager
            )
        // Tab titles come from the second argument, in insertion order: the follower list is the
        // first tab and the following list is the second.
        adapter.addFragment(FollowerListFragment(), "팔로워")
        adapter.addFragment(FollowListFragment(), "팔로잉")

        // setupWithViewPager takes each tab's title from the adapter.
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(
            R.id.viewPager
        ))
    }

    fun getFollowing() {
        firestore?.collection("users")
            ?.document(currentUserUid!!)
            ?.get()
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // toObject gives null when the document does not exist; the list is then left
                    // as it was, but the adapter is still built.
                    val followDTO =
                        task.result?.toObject(
                            FollowDTO::class.java
                        )
                    if (followDTO != null) {
                        for (item in followDTO.followings.keys) {
                            arrCurrentUserFollowingList.add(item)
                        }
                    }
                    // The pager is built only when the read succeeds; after a failed read no tabs
                    // are shown.
                    onLoadAdapter()
                }
                // Runs on both outcomes, after onLoadAdapter in the success case, so the current
                // uid is appended after the pager exists.
                if (!currentUserUid.isNullOrEmpty()) {
                    arrCurrentUserFollowingList.add(currentUserUid!!)
                }
                val loading =
                    findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_follow)
                // Hidden whether the read succeeded or failed.
                loading.visibility = View.INVISIBLE
            }
    }

    /**
     * The parameter uid shadows the uid field holding the destinationUid extra.
     */
    fun requestFollow(uid: String) {
        val tsDocFollowing = firestore!!
            .collection("users")
            .document(currentUserUid!!)

        // Toggles the follow: a missing document is created with count 1 and this uid. Otherwise
        // an existing entry is removed and the count drops, e.g. 3 to 2, or a new entry is added
        // and the count rises. The result tells whether uid is now followed; its alarm goes out
        // once, after the follow is saved.
        firestore?.runTransaction { transaction ->
            val followDTO =
                transaction.get(tsDocFollowing).toObject(
                    FollowDTO::class.java
                )
            if (followDTO == null) {
                val newFollowDTO = FollowDTO()
                newFollowDTO.followingCount = 1
                newFollowDTO.followings.put(uid, true)
                transaction.set(tsDocFollowing, newFollowDTO)
                return@runTransaction true
            }
            if (followDTO.followings.containsKey(uid)) {
                followDTO.followingCount = followDTO.followingCount - 1
                followDTO.followings.remove(uid)
            } else {
                followDTO.followingCount = followDTO.followingCount + 1
                followDTO.followings.put(uid, true)
            }
            transaction.set(tsDocFollowing, followDTO)
            return@runTransaction followDTO.followings.containsKey(uid)
        }?.addOnSuccessListener { followed ->
            // Push an alarm
            if (followed) followerAlarm(uid)
        }

        // This second transaction starts without waiting for the first, so each document commits
        // or fails on its own.
        val tsDocFollower = firestore!!
            .collection("users")
            .document(uid)
        firestore?.runTransaction { transaction ->

            var followDTO =
                transaction.get(tsDocFollower).toObject(
                    FollowDTO::class.java
                )
            // Same rule as the first transaction: a missing follower document is created with
            // count 1 and the current user as its only follower.
            if (followDTO == null) {
                followDTO = FollowDTO()
                followDTO.followerCount = 1
                followDTO.followers.put(currentUserUid!!, true)

                transaction.set(tsDocFollower, followDTO)
                return@runTransaction
            }

            // Toggles on this document's own state, e.g. a followerCount of 5 becomes 4 when the
            // current user is already listed.
            if (followDTO.followers.containsKey(currentUserUid!!)) {
                // The current user is already a follower: remove them
                followDTO.followerCount = followDTO.followerCount - 1
                followDTO.followers.remove(currentUserUid!!)
            } else {
                followDTO.followerCount = followDTO.followerCount + 1
                followDTO.followers.put(currentUserUid!!, true)
            }
            transaction.set(tsDocFollower, followDTO)
            return@runTransaction
        }
    }

    fun followerAlarm(destinationUid: String) {
        // runBlocking blocks the calling thread until the push job below has finished.
        runBlocking {
            val alarmDTO = AlarmDTO()
            alarmDTO.destinationUid = destinationUid
            // The sender is the signed-in user; !! throws if no one is signed in.
            alarmDTO.uid = auth?.currentUser!!.uid
            alarmDTO.kind = 2
            alarmDTO.timestamp = System.currentTimeMillis()
            // document() creates a new random id; the write is not awaited.
            FirebaseFirestore.getInstance().collection("alarms").document().set(alarmDTO)

            // The message is set after the Firestore write was issued, so it goes into the push
            // payload.
            alarmDTO.message = currentUserUserId + getString(R.string.alarm_follow)
            // The push runs in GlobalScope and is joined, so followerAlarm returns only after
            // sendMessage completes.
            val job = GlobalScope.launch {
                fcmPush?.sendMessage(alarmDTO, "알림 메세지입니다.")
            }
            job.join()
        }
    }
}
