/*
 * Shows one scrolling list of posts from drawingdiaries in the mode its arguments choose, paged by
 * PAGE_SIZE through lastSnapshot. On view creation it reads the arguments and takes the Firebase
 * handles and shared caches from MainActivity. It then reads the user's users document for
 * blockings, and either shows a list cached on MainActivity or queries the first page. Scrolling
 * to the end loads the next page. DetailRecyclerViewAdapter holds the queries and binds the rows,
 * handing taps to listener classes that call back through its fragment property.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.util.DrawingDiaryViewPager
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.HashTagChecker
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.runBlocking
import me.relex.circleindicator.CircleIndicator
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * One feed list. Its mode comes from the arguments: "docId" (one post, then more posts liked by
 * one of its likers), "strField" + "strTags" (a hashtag tab or the liked tab), "isFollowingFeeds",
 * "isRecommended", "isLastDayRank", "isEditable"; without any of them it is the home feed.
 */
class DrawingListFragment : Fragment() {

    var fragmentView: View? = null

    /**
     * These are taken from MainActivity in onLoadFirebase and stay null when the fragment has no
     * activity then.
     */
    var auth: FirebaseAuth? = null
    var firestore: FirebaseFirestore? = null
    var fcmPush: FcmPush? = null
    var mGlideRequestManager: RequestManager? = null
    /**
     * The signed-in user's users document; its blockings filter the feed.
     */
    var followDTO: FollowDTO? = null

    /**
     * Null when nobody is signed in. onRefresh compares it with developerUid, and the bind
     * compares it with each post's uid.
     */
    var currentUserUid: String? = null
    /**
     * Null until MainActivity has read userId/<uid>; onLoadCurrentUserId reads it again before
     * likes and reports.
     */
    var currentUserUserId: String? = null
    /**
     * Reports go to this account as alarms (string resource developer_uid).
     */
    var developerUid: String = ""

    /**
     * Non-null selects the one-post mode. Without a parent fragment it also marks this list as a
     * detail screen over the main view.
     */
    var docId: String? = null
    var strField: String? = null
    var strTags: String? = null
    /**
     * strField + "." + strTags, the field path a tag list is queried on, e.g. "hashTags.#자캐".
     */
    var strHashTagField: String? = null
    /**
     * Mode flags, tested by onLoadContents and getMoreContents in the order recommended, last-day
     * rank, editable, following, tag.
     */
    var isFollowingFeeds = false
    var isRecommended = false
    var isLastDayRank = false
    var isEditable = false

    /**
     * Request codes of the comment and favorite screens; both return a uid that onActivityResult
     * opens.
     */
    val REQUEST_COMMENT = 2
    val REQUEST_FAVORITE = 3

    /**
     * Number of posts asked for per page.
     */
    val PAGE_SIZE = 5L

    /**
     * True means no page request is pending.
     */
    var loadedComplete = true
    /**
     * The cursor for the next page: the last document received.
     */
    var lastSnapshot: DocumentSnapshot? = null
    var adapter: DetailRecyclerViewAdapter? = null
    /**
     * Position of the row bound last.
     */
    var lastPosition: Int? = null

    var contentDTOs: MutableList<ContentDTO> = ArrayList()
    /**
     * uid -> user id and uid -> profile image url caches, filled on first bind.
     */
    var mapUserId: MutableMap<String?, String> = HashMap()
    val mapUserProfileImgUrl = HashMap<String, String>()
    /**
     * Comment counts keyed by post docId, shared with MainActivity.
     */
    var commentSize = HashMap<String, Int>()

    /**
     * The day the ranking periods are counted from; period N ranks the posts of day N - 1.
     */
    val dateFirstTime: Date = GregorianCalendar(2020, Calendar.JANUARY, 1).time
    /**
     * Whole days from dateFirstTime to today's midnight, set by onLoadDaysFromLaunch; it names the
     * current ranking tag "#recommendweek<N>".
     */
    var intDaysFromLaunch: Long = 0L

    /**
     * This is the ad interval used by onBindViewHolder.
     */
    private var adInterval: Int = 3

    /**
     * Only inflates; all setup waits for onViewCreated, where requireView returns this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_drawing_list, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_drawinglist)?.visibility = View.VISIBLE

        onLoadArguments()
        onLoadFirebase()
        // Runs before any query, because the ranking tag name uses intDaysFromLaunch.
        onLoadDaysFromLaunch()

        adapter = DetailRecyclerViewAdapter()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.drawinglist_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolled down to the end of the list: load the next page.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    // getMoreContents returns null while a page is pending, so repeated scroll
                    // events at the end do not load the same page twice.
                    adapter?.getMoreContents(strField, strTags)
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout).setOnRefreshListener {
            onRefresh()
            // The refresh indicator stops at once; the reload itself goes on in the background.
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout).isRefreshing = false
        }

        // Opened as a detail over the main screen (an alarm's post): back arrow, no bottom bar.
        if (docId != null && parentFragment == null && activity != null) {
            activity!!.runOnUiThread(AlarmActionBarRunnable(activity as MainActivity))
        }

        // Last on purpose: its callback runs onLoadContents, which uses adapter!! created above.
        onLoadFollowDTO()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Same test as in onViewCreated, so only a detail list brings the bottom bar back when its
        // view is destroyed.
        if (docId != null && parentFragment == null && activity != null) {
            activity!!.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)?.visibility = View.VISIBLE
        }
    }

    private fun onLoadArguments() {
        docId = arguments?.getString("docId")
        strField = arguments?.getString("strField")
        strTags = arguments?.getString("strTags")
        isFollowingFeeds = arguments?.getBoolean("isFollowingFeeds", false) ?: false
        isRecommended = arguments?.getBoolean("isRecommended", false) ?: false
        isLastDayRank = arguments?.getBoolean("isLastDayRank", false) ?: false
        isEditable = arguments?.getBoolean("isEditable", false) ?: false
        // Null when either part is null or empty, which leaves the home, following or flag modes.
        strHashTagField = if (!strField.isNullOrEmpty() && !strTags.isNullOrEmpty()) "$strField.$strTags" else null
    }

    /**
     * The activity cast assumes a MainActivity host. currentUserUid stays null when no user is
     * signed in.
     */
    private fun onLoadFirebase() {
        if (activity != null) {
            val mainActivity = activity as MainActivity
            auth = mainActivity.auth
            firestore = mainActivity.firestore
            fcmPush = mainActivity.fcmPush
            mGlideRequestManager = Glide.with(this) // cleared with this fragment, so late pictures find no gone view
            // mapUserId and commentSize become MainActivity's own objects, so entries added by
            // this list are seen by every other list.
            mapUserId = mainActivity.mapUserId
            commentSize = mainActivity.commentSize
        }
        developerUid = getString(R.string.developer_uid)
        currentUserUid = auth?.currentUser?.uid
        onLoadCurrentUserId()
    }

    /**
     * The alarms of likes and reports need the current user's id in mapUserId.
     */
    fun onLoadCurrentUserId() {
        // userId may still be null here; then mapUserId is left unchanged.
        if (activity != null) currentUserUserId = (activity as MainActivity).userId
        if (currentUserUid != null && currentUserUserId != null) mapUserId[currentUserUid] = currentUserUserId!!
    }

    private fun onLoadDaysFromLaunch() {
        // Today's local midnight, so every hour of one day gives the same count; for example, any
        // time ten days after dateFirstTime gives 10.
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        // Rounded, so a daylight-saving hour does not change the day count.
        intDaysFromLaunch = Math.round((today.timeInMillis - dateFirstTime.time) / (24 * 60 * 60 * 1000.0))
    }

    /**
     * Blocked authors are filtered out of every page, so the users document is read before the
     * first page (and again on refresh, for users blocked since). A missing document is an empty
     * FollowDTO.
     */
    private fun onLoadFollowDTO(onLoaded: () -> Unit = { onLoadContents() }) {
        // Signed out, or without Firestore, the list loads at once with followDTO left as it was.
        if (currentUserUid == null || firestore == null) {
            onLoaded()
            return
        }
        firestore!!.collection("users").document(currentUserUid!!).get().addOnCompleteListener { task ->
            followDTO = if (task.isSuccessful) task.result?.toObject(FollowDTO::class.java) else null
            if (followDTO == null) followDTO = FollowDTO()
            // The view may be gone by the time the read returns; then nothing is loaded.
            if (view != null) onLoaded()
        }
    }

    /**
     * Shows the list cached on MainActivity for this mode when there is one, otherwise queries
     * the first page. The one-post mode is never cached.
     */
    fun onLoadContents() {
        // The user id is read on sign-in, usually after this fragment started.
        onLoadCurrentUserId()
        // A new list rather than clear(): contentDTOs may be a MainActivity cache from an earlier
        // call, which must not be emptied.
        contentDTOs = ArrayList()
        lastSnapshot = null
        // No page is pending after a reset.
        loadedComplete = true
        // After a post was pulled to the top (newSorting) the cached order is stale.
        if (activity != null && (activity as MainActivity).newSorting) {
            (activity as MainActivity).newSorting = false
        } else if (activity != null && docId == null) {
            // When several flags are set, the first match wins in the order recommended, last-day
            // rank, editable, following, tag, home.
            val mainActivity = activity as MainActivity
            var cached: MutableList<ContentDTO>? = null
            var runnable: Runnable? = null
            if (isRecommended) {
                cached = mainActivity.contentDTOsRecommended
                // Each mode pairs its cache with the runnable that redraws the list from it.
                runnable = RecommendedFeedRefreshRunnable(adapter!!)
            } else if (isLastDayRank) {
                cached = mainActivity.contentDTOsLastDayRank
                runnable = LastDayRankFeedRefreshRunnable(adapter!!)
            } else if (isEditable) {
                cached = mainActivity.contentDTOsEditable
                runnable = EditableFeedRefreshRunnable(adapter!!)
            } else if (isFollowingFeeds) {
                cached = mainActivity.contentDTOsFollowingFeeds
                runnable = FollowingFeedRefreshRunnable(adapter!!)
            } else if (strHashTagField != null) {
                // A tag without a cached entry gives null here and falls through to the query.
                cached = mainActivity.mapContentDTOsWithHashTagField[strHashTagField!!]
                runnable = HashTagFeedRefreshRunnable(adapter!!)
            } else {
                cached = mainActivity.contentDTOs
                runnable = HomeFeedRefreshRunnable(adapter!!)
            }
            if (!cached.isNullOrEmpty()) {
                // contentDTOs is now MainActivity's own list object, not a copy. With lastSnapshot
                // null, getMoreContents loads no further pages for it.
                contentDTOs = cached
                mainActivity.runOnUiThread(runnable)
                return
            }
        }
        // Reached in the one-post mode, after a newSorting reset, with an empty or missing cache,
        // or with no activity.
        adapter!!.getContents()
    }

    /**
     * Pull to refresh: drops the list and queries the first page again.
     */
    fun onRefresh() {
        // As in onLoadContents, a new object, so that a shared cache is not emptied.
        contentDTOs = ArrayList()
        lastSnapshot = null
        loadedComplete = true
        // The ranking tab may have fallen back to the previous period's field.
        if (isLastDayRank) strHashTagField = null
        // Only the account whose uid equals developer_uid rewrites the old posts; every other user
        // just reloads.
        if (currentUserUid != null && currentUserUid == developerUid) onChangeDB()
        // Redraws the now empty list at once.
        adapter?.notifyDataSetChanged()
        // Rereads the blockings, then queries the first page directly, bypassing the MainActivity
        // caches.
        onLoadFollowDTO { adapter?.getContents() }
    }

    /**
     * Ranks the posts of the day before period [intDays] by favoriteCount and marks the top ten
     * with "hashTags.#recommendweek<period>" (10 for the first, down to 1), which the ranking tab
     * queries. Then the ranking tab's first page is loaded.
     */
    fun onLoadRecommendPreprocessing(dateFirstTime: Date, intDays: Int, longDays: Long) {
        // Example: intDays 10 gives todayStart at dateFirstTime plus 10 days and yesterdayStart at
        // plus 9 days, both at local midnight.
        val calendar = Calendar.getInstance()
        calendar.time = dateFirstTime
        calendar.add(Calendar.DATE, intDays)
        val todayStart = calendar.timeInMillis
        calendar.add(Calendar.DATE, -1)
        val yesterdayStart = calendar.timeInMillis
        val strRecommendTag = "#recommendweek$longDays"

        // For millisecond values, timestamp > yesterdayStart - 1 means timestamp >=
        // yesterdayStart; the upper bound todayStart is applied in code below.
        firestore?.collection("drawingdiaries")
            ?.whereGreaterThan("timestamp", yesterdayStart - 1)
            ?.orderBy("timestamp", Query.Direction.ASCENDING)
            ?.get()
            ?.addOnCompleteListener { task ->
                val tasks = ArrayList<Task<Void>>()
                if (task.isSuccessful) {
                    val lastDayContents = ArrayList<Pair<DocumentReference, ContentDTO>>()
                    for (snapshot in task.result!!.documents) {
                        val item = snapshot.toObject(ContentDTO::class.java) ?: continue
                        // Posts with a denyCount of 2 or more are left out of the ranking.
                        if (item.timestamp != null && item.timestamp!! < todayStart && item.denyCount < 2) {
                            lastDayContents.add(Pair(snapshot.reference, item))
                        }
                    }
                    // The order is FavoriteCountComparator's. take(10) keeps at most ten posts,
                    // fewer when the day had fewer.
                    val ranked = lastDayContents.sortedWith(Comparator { a, b -> FavoriteCountComparator().compare(a.second, b.second) }).take(10)
                    for ((index, pair) in ranked.withIndex()) {
                        // Index 0 gets 10 and index 9 gets 1, so every ranked post has a value
                        // above 0, which the rank query's whereGreaterThan(…, 0) needs.
                        pair.second.hashTags[strRecommendTag] = (10 - index).toLong()
                        // set writes the whole post with the added tag, and each write's task is
                        // kept so the load can wait on all of them.
                        tasks.add(pair.first.set(pair.second).addOnCompleteListener(RecommendLoadCompleteListener))
                    }
                }
                // whenAll over an empty list completes at once, so a failed read or an empty day
                // still loads the tab; a failed write does not stop it either.
                Tasks.whenAll(tasks).addOnCompleteListener {
                    // The view may be gone by now.
                    if (view != null) adapter?.getMoreContents(strField, strTags)
                }
            }
    }

    /**
     * Fills timestampforsort and randIdx of old posts. Runs when the developer account pulls a
     * list to refresh.
     */
    fun onChangeDB() {
        // Reads every post of the collection in one query.
        firestore?.collection("drawingdiaries")?.get()?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                var intCount = 0
                for (snapshot in task.result!!.documents) {
                    // intCount numbers the posts in the order returned, and each post gets its own
                    // transaction.
                    firestore?.runTransaction(ChangeDbTransaction(snapshot.reference, intCount, snapshot.get("uid").toString()))
                    intCount++
                }
            }
        }
    }

    /**
     * A tag list came back empty: offers the top three posts of the current ranking instead.
     */
    fun onShowQueryDialog() {
        // Only the tab on screen asks; the pager also loads the tabs beside it.
        if (context == null || !isResumed) return
        // The current period's ranking field, the same one the ranking tab queries first.
        val hashTagField = "hashTags.#recommendweek$intDaysFromLaunch"
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.app_name)
        builder.setMessage("아직 게시물이 없습니다. 어제 랭킹 상위 게시물을 볼까요?")
        builder.setPositiveButton(android.R.string.ok, QueryDialogClickListener(adapter!!, hashTagField))
        builder.setNegativeButton(android.R.string.cancel, CancelDialogClickListener)
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The comment and favorite screens return the uid of a user to show.
        if ((requestCode == REQUEST_COMMENT || requestCode == REQUEST_FAVORITE) && resultCode == Activity.RESULT_OK) {
            // A result without the extra opens nothing.
            val destinationUid = data?.getStringExtra("destinationUid")
            if (destinationUid != null) onLoadUserFragment(destinationUid)
        }
    }

    /**
     * Opens a profile on top of this list.
     */
    fun onLoadUserFragment(destinationUid: String) {
        val fragment = UserFragment()
        val bundle = Bundle()
        bundle.putString("destinationUid", destinationUid)
        fragment.arguments = bundle
        if (activity != null) {
            (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // add keeps this list under the profile; MainActivity.onBackPressed hides the up arrow
            // set above once the back stack is empty.
            activity!!.supportFragmentManager.beginTransaction()
                .add(R.id.main_content, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The current user's followings, as a map and as a list of uids.
     */
    fun getFollowings(): Map<String, Boolean>? = followDTO?.followings

    fun getListFollowings(): List<String?>? = followDTO?.followings?.keys?.toList()

    /**
     * Binds contentDTOs to item_detail rows and owns the paging queries. As an inner class it
     * reads and writes the fragment's list, cursor and flags directly.
     */
    inner class DetailRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Gives the top-level listener and runnable classes access to this fragment's state.
        val fragment: DrawingListFragment
            get() = this@DrawingListFragment

        /**
         * The first page of the list's mode.
         */
        fun getContents() {
            if (docId != null) {
                firestore?.collection("drawingdiaries")?.document(docId!!)?.get()
                    ?.addOnCompleteListener(AlarmContentListener(this))
            } else if (isFollowingFeeds) {
                // One query per followed author.
                val followings = followDTO?.followings?.keys
                // With no followings the empty list is drawn and no query runs.
                if (followings.isNullOrEmpty() || firestore == null) {
                    activity?.runOnUiThread(FollowingFeedRefreshRunnable(this))
                    return
                }
                // Example: three followed authors give three queries of up to PAGE_SIZE posts
                // each, all handled by QueryCompleteListener; nothing is paged after that, since
                // getMoreContents refuses the following feed.
                for (uid in followings) {
                    onLoadQuery(firestore!!.collection("drawingdiaries")
                        .whereEqualTo("uid", uid)
                        .orderBy("timestampforsort", Query.Direction.DESCENDING)
                        .limit(PAGE_SIZE)
                        .get())
                }
            } else if (isLastDayRank) {
                // Ranks yesterday's posts first when the current period has no ranking yet.
                val strRankField = "hashTags.#recommendweek$intDaysFromLaunch"
                // A one-document probe of the current period's tag; when it finds one, the first
                // real page is loaded through getMoreContents.
                firestore?.collection("drawingdiaries")?.whereGreaterThan(strRankField, 0)?.limit(1)?.get()
                    ?.addOnCompleteListener(ContentsCompleteListener(this))
                    ?.addOnSuccessListener { if (!it.isEmpty) getMoreContents(strField, strTags) }
            } else if (strHashTagField != null && strField == "hashTags") {
                // When getMoreContents refuses and returns null, no dialog listener is added; the
                // dialog needs an empty first page and an empty list.
                getMoreContents(strField, strTags)?.addOnSuccessListener { if (it.isEmpty && contentDTOs.isEmpty()) onShowQueryDialog() }
            } else {
                getMoreContents(strField, strTags)
            }
        }

        /**
         * Loads the next page after lastSnapshot (the first page when it is null). strField and
         * strTags select a tag list, e.g. "hashTags" and "#자캐", or "favoritesTime" and a uid.
         */
        fun getMoreContents(strField: String?, strTags: String?): Task<QuerySnapshot>? {
            // The following feed has no single cursor; a cached list has none at all.
            if (!loadedComplete || isFollowingFeeds || firestore == null) return null
            // On the first call the list is empty and lastSnapshot is null, which passes; a list
            // taken from a cache has items but no cursor, and stops here.
            if (lastSnapshot == null && contentDTOs.isNotEmpty()) return null
            // Claimed before the query starts, so a second call returns null from here on;
            // onLoadContents and onRefresh set it back to true.
            loadedComplete = false
            // The bottom spinner shows only for later pages, not for the first.
            if (lastSnapshot != null && activity != null) {
                (activity as MainActivity).findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom)?.visibility = View.VISIBLE
            }

            val collection = firestore!!.collection("drawingdiaries")
            // Built from the parameters in the same way strHashTagField is built from the
            // arguments; null unless both are non-empty.
            val strTagField = if (!strField.isNullOrEmpty() && !strTags.isNullOrEmpty()) "$strField.$strTags" else null
            var query: Query = if (isRecommended) {
                // Every post gets a random randIdx when saved, so this is a shuffled order.
                collection.orderBy("randIdx", Query.Direction.DESCENDING)
            } else if (isLastDayRank) {
                // strHashTagField, when set, overrides the current period's field; onRefresh
                // clears it for this tab.
                val strRankField = strHashTagField ?: "hashTags.#recommendweek$intDaysFromLaunch"
                // The range filter and the ordering are on the same field, as Firestore requires
                // when a query has both.
                collection.whereGreaterThan(strRankField, 0).orderBy(strRankField, Query.Direction.DESCENDING)
            } else if (isEditable) {
                collection.whereEqualTo("isEditable", true).orderBy("timestampforsort", Query.Direction.DESCENDING)
            } else if (strTagField != null) {
                collection.whereGreaterThan(strTagField, 0).orderBy(strTagField, Query.Direction.DESCENDING)
            } else {
                collection.orderBy("timestampforsort", Query.Direction.DESCENDING)
            }
            // startAfter the last document received continues right after the previous page, in
            // the same ordering.
            if (lastSnapshot != null) query = query.startAfter(lastSnapshot!!)
            // At most PAGE_SIZE, five, posts per page.
            val task = query.limit(PAGE_SIZE).get()
            onLoadQuery(task)
            return task
        }

        // Every query path goes through here, so all pages reach the list through one
        // QueryCompleteListener; a null task adds nothing.
        fun onLoadQuery(task: Task<QuerySnapshot>?) {
            task?.addOnCompleteListener(QueryCompleteListener(this))
        }

        // Starts the read of a post's comments subcollection; CommentSizeListener receives the
        // docId to key the count by.
        fun getCommentSize(docId: String?) {
            if (activity != null && docId != null) {
                val mainActivity = activity as MainActivity
                // Comment counts are fetched only when intBuildVer is above 28. The bind shows the
                // count under the same condition.
                if ((mainActivity.intBuildVer ?: 0) > 28) {
                    firestore?.collection("drawingdiaries")?.document(docId)
                        ?.collection("comments")
                        ?.get()
                        ?.addOnCompleteListener(CommentSizeListener(this, docId))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail, parent, false)
            // One layout for every row; the ad is a template inside it, not a separate view type.
            return CustomViewHolder(view)
        }

        // Holders are reused across positions, so everything a row shows is set again on every
        // bind.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as CustomViewHolder
            val itemView = viewHolder.itemView

            // The ad template shows on position 0 and on every position where (position + 1) is a
            // multiple of adInterval. Subscribers see it hidden.
            if ((position + 1) % adInterval == 0 || position == 0) {
                // With adInterval 3 the rows 0, 2, 5, 8 and so on carry an ad.
                if (activity != null) {
                    val mainActivity = activity as MainActivity
                    if (!mainActivity.isSubscribe) {
                        itemView.findViewById<TemplateView>(R.id.my_template).visibility = View.VISIBLE
                        // Each bind of such a row starts a new ad request.
                        mainActivity.requestAds(itemView, true)
                    } else {
                        itemView.findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
                    }
                }
            } else {
                itemView.findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
            }

            val contentDTO = contentDTOs[position]
            // Every post must have a uid; the !! throws otherwise.
            val ownerUid = contentDTO.uid!!

            // Holders are recycled, so these icons are reset before each bind.
            itemView.findViewById<ImageView>(R.id.imgv_share).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.imgv_edit_image).visibility = View.INVISIBLE
            if (contentDTO.isDownloadAble == true)
                itemView.findViewById<ImageView>(R.id.imgv_share).visibility = View.VISIBLE
            // An editable post can be coloured by others.
            if (contentDTO.isEditable == true)
                itemView.findViewById<ImageView>(R.id.imgv_edit_image).visibility = View.VISIBLE
            // The listener holds this bind's position, so it is replaced on every bind, even while
            // the icon is hidden.
            itemView.findViewById<ImageView>(R.id.imgv_edit_image).setOnClickListener(ColoringClickListener(this, position, itemView))

            //유저 프로필
            itemView.findViewById<ImageView>(R.id.detailviewitem_profile_image).setImageResource(R.drawable.ic_account_circle_black_24dp)
            itemView.findViewById<ImageView>(R.id.detailviewitem_profile_image).setOnClickListener(DetailUserClickListener(this, ownerUid))
            itemView.findViewById<TextView>(R.id.detailviewitem_profile_textview).setOnClickListener(OpenUserClickListener(this, position))

            //업로드 시간 표시; a tap opens the post alone
            if (contentDTO.timestamp != null)
                itemView.findViewById<TextView>(R.id.detailviewitem_time_textview).text = TimeConverter().convertLongToTime(contentDTO.timestamp!!)
            itemView.findViewById<TextView>(R.id.detailviewitem_time_textview).setOnClickListener(OpenDrawingDetailClickListener(this, position))

            // A recycled row keeps the default icon set above until the cached url or the
            // profileImages read fills it; the first bind of an author starts that read.
            if (!mapUserProfileImgUrl.containsKey(ownerUid)) {
                firestore?.collection("profileImages")?.document(ownerUid)
                    ?.get()
                    ?.addOnCompleteListener(ProfileImageLoadListener(this, ownerUid, itemView))
            } else {
                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .circleCrop()
                    .priority(Priority.IMMEDIATE)
                // override(50, 50) decodes a small bitmap for the round profile icon.
                mGlideRequestManager
                    ?.load(mapUserProfileImgUrl[ownerUid])
                    ?.transition(DrawableTransitionOptions.withCrossFade())
                    ?.centerCrop()
                    ?.override(50, 50)
                    ?.apply(requestOptions)
                    ?.listener(HideProgressRequestListener(this))
                    ?.into(itemView.findViewById<ImageView>(R.id.detailviewitem_profile_image))
            }

            // The author's user id and the follow button.
            itemView.findViewById<TextView>(R.id.tv_follow).setOnClickListener(DetailFollowClickListener(this, ownerUid, itemView))
            // Unknown author: the name and follow button stay blank until
            // DetailFollowCompleteListener has read userId/<uid>.
            if (!mapUserId.containsKey(ownerUid)) {
                itemView.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = ""
                itemView.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
                firestore?.collection("userId")?.document(ownerUid)
                    ?.get()
                    ?.addOnCompleteListener(DetailFollowCompleteListener(this, ownerUid, itemView))
            } else {
                itemView.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = mapUserId[ownerUid]
                itemView.findViewById<TextView>(R.id.tv_follow).visibility = View.VISIBLE
                // A followed author is marked by "*" after the id and loses the follow button, so
                // "abc" becomes "abc*".
                if (!getFollowings().isNullOrEmpty() && getFollowings()!!.containsKey(ownerUid)) {
                    itemView.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = mapUserId[ownerUid] + "*"
                    itemView.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
                }
                // Own posts never show the follow button.
                if (ownerUid == currentUserUid)
                    itemView.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
            }

            // The pictures, in the order of their timestamps; a single imageUrl when there is no map.
            val sortedImageURI = contentDTO.imageUrls
                .toList()
                .sortedWith(PairSecondComparator())
                .toMap()
                .keys
                .toList()
            // toMap keeps the sorted order and keys returns the urls in it. An empty map falls
            // back to imageUrl, which must then be non-null.
            val validSortedImageURI = if (sortedImageURI.isNotEmpty()) sortedImageURI else listOf<String>(contentDTO.imageUrl!!)

            if (activity != null) {
                val mainActivity = activity as MainActivity
                // A new pager adapter for each bind, holding this row's post and urls.
                val drawingListAdapter = DrawingListAdapter(contentDTO, validSortedImageURI, mainActivity)
                // The row's spinner goes when its first picture is ready.
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progress_bar)?.visibility = View.VISIBLE
                drawingListAdapter.requestListener = GlideProgressListener(this, itemView)
                itemView.findViewById<DrawingDiaryViewPager>(R.id.mViewPager_detail_image).adapter = drawingListAdapter
            }

            // Reset first, since the holder may come from a row with several images.
            itemView.findViewById<CircleIndicator>(R.id.indicator).visibility = View.INVISIBLE
            // The page indicator appears only with two or more images.
            if (validSortedImageURI.size > 1) {
                itemView.findViewById<CircleIndicator>(R.id.indicator).visibility = View.VISIBLE
                itemView.findViewById<CircleIndicator>(R.id.indicator)
                    .setViewPager(itemView.findViewById(R.id.mViewPager_detail_image))
            }

            //내용 표시
            val hashTagChecker = HashTagChecker(activity!!, contentDTO.explain ?: "")
            itemView.findViewById<TextView>(R.id.detailviewitem_explain_textview).text = hashTagChecker.ss
            // LinkMovementMethod lets the clickable spans in the text react to taps.
            itemView.findViewById<TextView>(R.id.detailviewitem_explain_textview).movementMethod = LinkMovementMethod.getInstance()

            // Shown only for a streak of two days or more; a lone post has a count of 1.
            if (contentDTO.intContinuedCount > 1) {
                itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview).text = "연속 ${contentDTO.intContinuedCount}일"
            } else
                itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview).visibility = View.INVISIBLE

            itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).visibility = View.VISIBLE
            // This listener and those below are created anew with this bind's position, so a
            // recycled holder never acts on its old post.
            itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).setOnClickListener(FavoriteClickListener(this, position, itemView))

            itemView.findViewById<ImageView>(R.id.detailviewitem_warning_imageview).setOnClickListener(ReportClickListener(this, position))

            // The heart is red when favorites holds the current user's uid.
            if (contentDTO.favorites.containsKey(currentUserUid)) {
                //좋아요 버튼 이미지 활성화
                itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).setImageResource(R.drawable.ic_baseline_favorite_24_red)
            } else {
                //좋아요 버튼 이미지 비활성화
                itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).setImageResource(R.drawable.ic_baseline_favorite_border_24)
            }

            itemView.findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).text = "좋아요" + contentDTO.favoriteCount + "개"
            itemView.findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).setOnClickListener(ShowFavoritesClickListener(this, position, ownerUid))

            itemView.findViewById<TextView>(R.id.detailviewitem_readcounter_textview).text = "보기" + contentDTO.intViews + "번"

            itemView.findViewById<ImageView>(R.id.detailviewitem_comment_imageview).setOnClickListener(OpenCommentClickListener(this, position, ownerUid))

            itemView.findViewById<ImageView>(R.id.detailviewitem_to_latest_imageview).setOnClickListener(SetLatestContentClickListener(this, position))

            // Until a count for this docId arrives, the count label stays hidden.
            if (commentSize[contentDTO.docId] == null) {
                itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).visibility = View.GONE
            } else if (((activity as MainActivity?)?.intBuildVer ?: 0) > 28) {
                itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).text = "댓글 ${commentSize[contentDTO.docId]}개 모두 보기"
            }
            itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).setOnClickListener(OpenCommentFromCountClickListener(this, position, ownerUid))

            // Editing and deleting are done from the profile.
            itemView.findViewById<ImageView>(R.id.detailviewitem_edit_imageview).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.detailviewitem_delete_imageview).visibility = View.GONE
            lastPosition = position
        }

        override fun getItemCount(): Int {
            return contentDTOs.size
        }

        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        // Asks before moving a post to the top; OK hands the post to
        // SetLatestContentDialogClickListener.
        fun onSetLatestContent(contentDTO: ContentDTO) {
            if (activity != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle(R.string.txt_load_ads_for_latest_diary_subs)
                builder.setPositiveButton(android.R.string.ok, SetLatestContentDialogClickListener(this, contentDTO))
                builder.setNegativeButton(android.R.string.cancel, CancelDialogClickListener)
                builder.show()
            }
        }

        fun onSetLatestContentDB(contentDTO: ContentDTO) {
            // runBlocking blocks the calling thread until the block finishes.
            runBlocking { OnSetLatestContentDbCoroutine(this@DetailRecyclerViewAdapter, contentDTO)() }
        }

        fun onWarningEvent(position: Int) {
            if (activity != null) {
                // The toast shows before the report is saved, whatever the outcome.
                Toast.makeText(activity!!, activity!!.getString(R.string.txt_submitted_warning), Toast.LENGTH_SHORT).show()
            }
            // Refreshes mapUserId with the current user's id, which the alarm text needs.
            onLoadCurrentUserId()
            val tsDoc = firestore?.collection("drawingdiaries")?.document(contentDTOs[position].docId!!)
            // Captured before the transaction, so the alarm names the reported post even if the
            // list changes meanwhile.
            val post = contentDTOs[position]
            // The transaction yields whether this report is new; false sends no alarm.
            firestore?.runTransaction(WarningEventTransaction(this, tsDoc, position))?.addOnSuccessListener { isNewReport ->
                // 신고하면 개발자에게 알람 전송, once the report is saved, while its text can be read
                val userId = mapUserId[currentUserUid]
                if (isNewReport && userId != null && activity != null) warningAlarm(developerUid, userId, post.docId!!)
            }
        }

        fun onLoadCommentActivity(position: Int, destinationUid: String?) {
            val intent = Intent(activity, CommentActivity::class.java).apply {
                putExtra("destinationUid", destinationUid)
                // Taken from the cache, so it is null for an author whose id has not been read
                // yet.
                putExtra("destinationUserId", mapUserId[destinationUid])
                putExtra("docId", contentDTOs[position].docId)
                putExtra("currentUserUserId", currentUserUserId)
            }
            // Started from the fragment, so the result comes to this fragment's onActivityResult
            // as REQUEST_COMMENT.
            startActivityForResult(intent, REQUEST_COMMENT)
        }

        fun favoriteEvent(position: Int) {
            onLoadCurrentUserId()
            val tsDoc = firestore?.collection("drawingdiaries")?.document(contentDTOs[position].docId!!)
            val post = contentDTOs[position]
            // liked is the transaction's result; an unlike sends no alarm.
            firestore?.runTransaction(FavoriteEventTransaction(this, tsDoc, position))?.addOnSuccessListener { liked ->
                // 알람 객체 전송: once, after the like is saved, while its text can be read
                val userId = mapUserId[currentUserUid]
                if (liked && userId != null && activity != null) favoriteAlarm(post.uid!!, userId, post.docId!!)
            }
        }

        // Called after a new report is saved; its caller waits until WarningAlarmCoroutine
        // returns.
        fun warningAlarm(destinationUid: String, userId: String, docId: String) {
            runBlocking { WarningAlarmCoroutine(this@DetailRecyclerViewAdapter, destinationUid, docId, userId)() }
        }
    }
}
