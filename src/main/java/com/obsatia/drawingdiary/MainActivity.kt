/*
 * Decides at start whether anyone is signed in. Without a Firebase user it passes to LoginActivity
 * and stops. Otherwise it sets up Firebase, preferences, billing, the push token and the user id,
 * then places a screen in main_content through the bottom navigation. Each tab and opened profile
 * is a fragment in main_content that reads the Firebase handles, uid, caches and flags kept here.
 * Screens opened over a tab are added with a back-stack entry, and onBackPressed brings back the
 * bar once that stack is empty.
 */
package com.obsatia.drawingdiary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.navigation.AlarmFragment
import com.obsatia.drawingdiary.navigation.BlockActivity
import com.obsatia.drawingdiary.navigation.ChatListActivity
import com.obsatia.drawingdiary.navigation.HomeFragment
import com.obsatia.drawingdiary.navigation.LectureDrawingFragment
import com.obsatia.drawingdiary.navigation.PostDrawingFragment
import com.obsatia.drawingdiary.navigation.SearchFragment
import com.obsatia.drawingdiary.navigation.SettingActivity
import com.obsatia.drawingdiary.navigation.UserFragment
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.RequestStoreReview
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The launcher. Signed out it hands over to LoginActivity; signed in it hosts the bottom-navigation
 * screens in main_content.
 */
class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Name of the private preferences file holding isSubscribe and intOpenCount.
     */
    val PREFS_NAME = "com.obsatia.drawingdiary"
    /**
     * Request code for ChatListActivity and BlockActivity; onActivityResult opens the user they
     * return.
     */
    val REQUEST_USER = 1010
    /**
     * True hides the native ads. It is read from preferences at start and set by a purchase of
     * no_ads_subs.
     */
    var isSubscribe = false
    /**
     * Set in onLoadBilling, which onCreate runs only after a user was found; it stays unset when
     * onCreate hands over to LoginActivity.
     */
    lateinit var billingClient: BillingClient

    /**
     * These handles are set in onCreate and onLoadFirebase; the fragments read them through this
     * activity instead of creating their own.
     */
    var auth: FirebaseAuth? = null
    var firestore: FirebaseFirestore? = null
    var storage: FirebaseStorage? = null
    var uid: String? = null
    var user: FirebaseUser? = null
    var userId: String? = null
    var userIdDTO: UserIdDTO? = null
    /**
     * uid -> user id cache. Each DrawingListFragment takes this same map object, so an id read by
     * one list is known to all of them.
     */
    var mapUserId: MutableMap<String?, String> = HashMap()
    var versionCode: Long? = null
    var fcmPush: FcmPush? = null
    /**
     * Glide.with(this) ties the request manager to this activity's lifecycle.
     */
    var mGlideRequestManager: RequestManager? = null
    /**
     * The device's SDK_INT; the feed lists fetch and show comment counts only when it is above 28.
     */
    var intBuildVer: Int? = null

    /**
     * Days in a row with a post, stored on the next post (see onLoadContentFromUser).
     */
    var intContinuedCount: Int = 1
    /**
     * docId -> comment count, likewise shared by reference with every DrawingListFragment.
     */
    var commentSize: HashMap<String, Int> = HashMap()
    var strLatestFavoritedUID: String = ""
    /**
     * Set when a post was pulled to the top; the next DrawingListFragment.onLoadContents clears it
     * and queries instead of showing a cached list.
     */
    var newSorting: Boolean = false

    // Lists cached by the feed pages.
    var contentDTOs: MutableList<ContentDTO> = ArrayList()
    var contentDTOsRecommended: MutableList<ContentDTO> = ArrayList()
    var contentDTOsLastDayRank: MutableList<ContentDTO> = ArrayList()
    var contentDTOsEditable: MutableList<ContentDTO> = ArrayList()
    var contentDTOsFollowingFeeds: MutableList<ContentDTO> = ArrayList()
    /**
     * One cached list per tag tab, keyed by the tag's field path, the fragment's strHashTagField.
     */
    var mapContentDTOsWithHashTagField: MutableMap<String, MutableList<ContentDTO>> = HashMap()

    /**
     * The post named by a push ("docId" extra); the home list opens it once.
     */
    var strDocIdFromPush: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        user = auth?.currentUser
        // Returning before setContentView keeps every loader below from running without a user;
        // they dereference uid with !!.
        if (user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        // Order matters here: onLoadFirebase sets uid, which onSavePushToken and onLoadUserId both
        // need.
        onLoadFirebase()
        onLoadSettings()
        onLoadBilling()
        onSavePushToken()
        onLoadUserId()

        // The listener is set before onLoadIntentExtras, because choosing an item through
        // selectedItemId calls it; set later, the first screen would not be placed.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).setOnNavigationItemSelectedListener(this)
        onLoadIntentExtras()
    }

    private fun onLoadFirebase() {
        firestore = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        uid = user?.uid
    }

    private fun onLoadSettings() {
        mGlideRequestManager = Glide.with(this)
        intBuildVer = Build.VERSION.SDK_INT
        // getLongVersionCode reads the version code as a Long on every API level.
        versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // FcmPush posts to the URL and key of these settings.
        FcmPush.url = FcmPush.url ?: getString(R.string.fcm_send_url)
        FcmPush.serverKey = FcmPush.serverKey ?: getString(R.string.fcm_server_key)
        fcmPush = FcmPush()
        // The cached flag decides at once whether ads start; billing may change isSubscribe later
        // in this run.
        isSubscribe = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("isSubscribe", false)
        if (!isSubscribe) {
            // The ads SDK is started only for users without the subscription.
            MobileAds.initialize(this)
        }
    }

    /**
     * BillingSetupListener refreshes isSubscribe from the owned subscriptions once connected.
     */
    private fun onLoadBilling() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
                    // Only a successful update with purchases counts. Other skus leave isSubscribe
                    // as it was, so this listener can only turn it on.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase in purchases) {
                            if ("no_ads_subs" == purchase.sku) isSubscribe = true
                        }
                        // Stored so that the next start knows the state before billing connects.
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putBoolean("isSubscribe", isSubscribe).apply()
                    }
                }
            })
            .enablePendingPurchases()
            .build()
        // The connection is asynchronous; BillingSetupListener receives this activity so it can
        // update isSubscribe when connected.
        billingClient.startConnection(BillingSetupListener(this))
    }

    /**
     * Stores this device's push token under pushtokens/<uid>, where FcmPush reads it. The token
     * needs a configured FirebaseApp; without one there is none to store.
     */
    private fun onSavePushToken() {
        // FirebaseApp.getApps is empty when no Firebase app is initialised in this process.
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // set replaces the whole token document, so only the latest token is kept for this
                // uid.
                firestore?.collection("pushtokens")?.document(uid!!)?.set(TokenDTO(task.result, uid))
            }
        }
    }

    /**
     * The first sign-in creates userId/<uid> (UserIdCheckListener); every start loads it
     * (UserIdOfCurrentUserListener).
     */
    private fun onLoadUserId() {
        // Both listeners receive the same finished read of userId/<uid>.
        firestore?.collection("userId")?.document(uid!!)?.get()
            ?.addOnCompleteListener(UserIdCheckListener(uid!!, this))
            ?.addOnCompleteListener(UserIdOfCurrentUserListener(uid!!, this))
    }

    /**
     * A push opens MainActivity with "docId" and "kind": a message (kind 5) shows the alarms, any
     * other post is opened by the home list.
     */
    private fun onLoadIntentExtras() {
        // Kept until the home tab uses it; see onNavigationItemSelected.
        strDocIdFromPush = intent.getStringExtra("docId")
        // Without a "kind" extra the default -1 leads to the home tab, as on a normal start.
        if (intent.getIntExtra("kind", -1) == 5) {
            onLoadAlarmFragment()
        } else {
            onLoadDrawingListFragment()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_home -> {
                val homeFragment = HomeFragment()
                val bundle = Bundle()
                // The pushed post goes to the first home list only; clearing it below makes later
                // home taps show the plain feed.
                bundle.putString("docId", strDocIdFromPush)
                bundle.putString("strField", null)
                bundle.putString("strTags", null)
                bundle.putBoolean("isFollowingFeeds", false)
                bundle.putString("uid", uid)
                homeFragment.arguments = bundle
                strDocIdFromPush = null
                onReplaceFragment(homeFragment)
                // Returning true marks the tapped item as selected; the false at the end leaves
                // the selection as it was.
                return true
            }
            R.id.action_search -> {
                onReplaceFragment(SearchFragment())
                return true
            }
            R.id.action_add_photo -> {
                // PostDrawingFragment pops itself off the back stack after posting.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_content, PostDrawingFragment())
                    .addToBackStack(null)
                    .commit()
                return true
            }
            R.id.action_favorite_alarm -> {
                onReplaceFragment(AlarmFragment())
                return true
            }
            R.id.action_account -> {
                val userFragment = UserFragment()
                val bundle = Bundle()
                bundle.putString("destinationUid", uid)
                userFragment.arguments = bundle
                onReplaceFragment(userFragment)
                return true
            }
        }
        return false
    }

    private fun onReplaceFragment(fragment: Fragment) {
        // replace drops whatever main_content held and adds no back-stack entry, so Back from a
        // tab leaves the activity.
        supportFragmentManager.beginTransaction().replace(R.id.main_content, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow shown over detail screens acts like Back.
            android.R.id.home -> onBackPressed()
            R.id.action_chat_list -> {
                val intent = Intent(this, ChatListActivity::class.java)
                intent.putExtra("currentUserUid", uid)
                // startActivityForResult, so that a user picked there comes back to
                // onActivityResult.
                startActivityForResult(intent, REQUEST_USER)
            }
            R.id.action_block_list -> {
                val intent = Intent(this, BlockActivity::class.java)
                intent.putExtra("currentUserUid", uid)
                startActivityForResult(intent, REQUEST_USER)
            }
            R.id.action_setting -> {
                val intent = Intent(this, SettingActivity::class.java)
                intent.putExtra("currentUserUid", uid)
                startActivity(intent)
            }
            // The lecture screen replaces main_content like a tab, without a back-stack entry.
            R.id.action_lecture -> onReplaceFragment(LectureDrawingFragment())
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true; unknown ones fall through to the superclass above.
        return true
    }

    /**
     * ChatListActivity and BlockActivity hand back a tapped user as "destinationUid": that
     * profile opens over main_content.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_USER && resultCode == Activity.RESULT_OK) {
            // A result without a uid opens nothing.
            val destinationUid = data?.getStringExtra("destinationUid") ?: return
            val userFragment = UserFragment()
            val bundle = Bundle()
            bundle.putString("destinationUid", destinationUid)
            userFragment.arguments = bundle
            // add with a back-stack entry keeps the screen below, so Back returns to it.
            supportFragmentManager.beginTransaction()
                .add(R.id.main_content, userFragment)
                .addToBackStack(null)
                .commit()
            // isChecked only marks the item. Unlike selectedItemId, it does not call
            // onNavigationItemSelected, which would replace the added profile.
            findViewById<BottomNavigationView>(R.id.bottom_navigation_view).menu.findItem(R.id.action_account).isChecked = true
        }
    }

    /**
     * Screens opened as a detail show the up arrow and may hide the bottom navigation; both come
     * back once the last of them is closed.
     */
    override fun onBackPressed() {
        // The pop happens first, so the count below already leaves out the screen just closed.
        super.onBackPressed()
        if (supportFragmentManager.backStackEntryCount == 0) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            findViewById<BottomNavigationView>(R.id.bottom_navigation_view)?.visibility = View.VISIBLE
        }
    }

    /**
     * Loads a native ad into the row's template: my_template when isLargeTemplate is true,
     * otherwise my_small_ad_template.
     */
    fun requestAds(view: View, isLargeTemplate: Boolean) {
        // The template is looked up in the row only when the ad arrives; a row without that
        // template view gets nothing.
        val adLoader = AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd { unifiedNativeAd ->
                val templateView = view.findViewById<TemplateView>(if (isLargeTemplate) R.id.my_template else R.id.my_small_ad_template)
                templateView?.setNativeAd(unifiedNativeAd)
            }
            .withAdListener(RequestAdsListener())
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * The follower side of a follow: users/<destinationUid>.followers. isFollowing true means the
     * current user already follows and unfollows now. A new follow sends the follow alarm.
     */
    fun requestFollow(destinationUid: String?, isFollowing: Boolean, currentUserUid: String?) {
        // destinationUid must be non-null here.
        val tsDocFollower = firestore?.collection("users")?.document(destinationUid!!)
        // FollowTransaction updates the followed user's document; the success listener runs only
        // after the transaction has committed.
        firestore?.runTransaction(FollowTransaction(tsDocFollower, isFollowing, currentUserUid))
            ?.addOnSuccessListener {
                if (!isFollowing) {
                    // sendFollowerAlarm runs in GlobalScope, off the main thread and not tied to
                    // this activity's lifecycle.
                    GlobalScope.launch {
                        sendFollowerAlarm(destinationUid!!)
                    }
                }
            }
    }

    /**
     * Asked on the first sign-in: the own profile opens with its user-id editor.
     */
    fun onShowEditUserId() {
        // Setting selectedItemId runs onNavigationItemSelected, which replaces main_content with
        // the user's own UserFragment.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_account
        // commit is asynchronous. Executing it now lets findFragmentById below return the new
        // UserFragment, which the cast requires.
        supportFragmentManager.executePendingTransactions()
        (supportFragmentManager.findFragmentById(R.id.main_content) as UserFragment).showAlertToEditUserId()
    }

    /**
     * Counts the starts; RequestStoreReview asks for a review on every fifth until accepted.
     */
    fun onCheckOpenCount() {
        // Defaults to 1 on the first start, and each call stores one more: 1 read, 2 stored; then
        // 2 read, 3 stored.
        val intOpenCount = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("intOpenCount", 1)
        RequestStoreReview(this, getString(R.string.txt_request_store_review))
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("intOpenCount", intOpenCount + 1).apply()
    }

    fun onHideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused the decor view's window token is used, so this window's keyboard
        // still closes.
        inputMethodManager.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    fun onLoadAlarmFragment() {
        // Like a tap on the alarm tab: the selection runs onNavigationItemSelected, which places
        // AlarmFragment.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_favorite_alarm
    }

    fun onLoadDrawingListFragment() {
        // Like a tap on the home tab, including the handover of strDocIdFromPush.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_home
    }

    /**
     * Reloads the post screen after a refused post. Also called from PostDrawingFragment's handler
     * thread, so it switches to the main thread. The refused screen's entry is popped first, so the
     * reloaded one's popBackStack after a good post returns to the feed.
     */
    fun onLoadPostFragment() {
        runOnUiThread {
            supportFragmentManager.popBackStack()
            findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_add_photo
        }
    }

    /**
     * Reads the user's latest post to carry on the count of days in a row with a post: the same
     * day keeps it, the next day adds one, a later day starts again at 1.
     */
    fun onLoadContentFromUser() {
        // Only the newest post of this user is read: sorted by timestamp descending, limit 1.
        firestore?.collection("drawingdiaries")
            ?.orderBy("timestamp", Query.Direction.DESCENDING)
            ?.whereEqualTo("uid", uid)
            ?.limit(1)
            ?.get()
            ?.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                // Reset before the checks. No post, a post without a timestamp, or a gap of two
                // days or more therefore leaves 1.
                intContinuedCount = 1
                val lastContentDTO = task.result?.documents?.firstOrNull()?.toObject(ContentDTO::class.java)
                if (lastContentDTO?.timestamp == null) return@addOnCompleteListener
                // Days are compared as yyyyMMdd strings in the device's time zone, so the time of
                // day does not matter.
                val format = SimpleDateFormat("yyyyMMdd")
                val now = System.currentTimeMillis()
                val strLastDay = format.format(Date(lastContentDTO.timestamp!!))
                if (strLastDay == format.format(Date(now))) {
                    // A stored 3 stays 3 on a second post the same day; a stored 0 becomes 1.
                    intContinuedCount = Math.max(lastContentDTO.intContinuedCount, 1)
                } else if (strLastDay == format.format(Date(now - 24 * 60 * 60 * 1000L))) {
                    // Yesterday is now minus 24 hours, formatted the same way. For example, a last
                    // post yesterday with count 3 gives 4.
                    intContinuedCount = lastContentDTO.intContinuedCount + 1
                }
            }
    }
}
