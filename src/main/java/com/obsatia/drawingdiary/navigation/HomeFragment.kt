/*
 * Builds the home screen as a tabbed pager of DrawingListFragment pages, each set up only through
 * its arguments Bundle. onViewCreated calls onLoadAdapter once. onResume calls it again whenever
 * the fragment's own arguments carry a non-empty docId, so the pager is rebuilt with fresh child
 * fragments. Only the home tab receives the incoming strField, strTags and docId; the other tabs
 * get fixed hashtag, flag or favourites settings. Tabs are built from the adapter by the
 * TabLayout, and any scroll hides the host activity's bottom progress bar.
 */
package com.obsatia.drawingdiary.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.util.DrawingDiaryViewPager
import com.wang.avi.AVLoadingIndicatorView

class HomeFragment : Fragment() {
    var mainView: View? = null
    var strField: String? = null
    var strTags: String? = null
    var isFollowingFeeds = false
    var uid: String? = null
    var docId: String? = null
    var strDocIdFromAlarm: String? = null
    /**
     * Starts as a detached instance and is replaced by the home tab fragment each time
     * onLoadAdapter runs, so reading it before then gives a page that was never added to the
     * pager.
     */
    var drawingListFragmentForAds: DrawingListFragment = DrawingListFragment()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = inflater.inflate(R.layout.fragment_home, container, false)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onLoadAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Reads the argument with !!, so the fragment must have been created with an arguments
        // Bundle; a null or empty docId leaves the pager from onViewCreated as it is.
        strDocIdFromAlarm = arguments!!.getString("docId")
        if (strDocIdFromAlarm.isNullOrEmpty()) {
            // skip
        } else {
            onLoadAdapter()
        }
    }

    /**
     * Rebuilds every page and attaches a new HomePagerAdapter; it uses requireView(), so it must
     * run only after onViewCreated and while the view exists.
     */
    fun onLoadAdapter() {
        val adapter: HomePagerAdapter
        val drawingListFragment = DrawingListFragment()
        val bundle = Bundle()

        // 문서 id를 가지고 있으면 넘겨주고 없으면 그냥 넘어가고
        if (arguments != null) {
            // The fields are refilled from arguments on every rebuild; when arguments is null they
            // keep whatever values they already had.
            docId = arguments!!.getString("docId")
            strField = arguments!!.getString("strField")
            strTags = arguments!!.getString("strTags")
            isFollowingFeeds = arguments!!.getBoolean("isFollowingFeeds", false)
            uid = arguments!!.getString("uid")
            // strField is forwarded only together with a non-empty strTags: strTags "#a" with
            // strField "hashTags" passes both, while a null strTags drops strField even if it is
            // set.
            if (!strTags.isNullOrEmpty()) {
                bundle.putString("strField", strField)
                bundle.putString("strTags", strTags)
            }
            // A blank docId is skipped here, whereas a blank but non-empty strTags above is still
            // forwarded.
            if (!docId.isNullOrBlank()) {
                bundle.putString("docId", docId)
            }
        }

        drawingListFragment.arguments = bundle

        //팔로잉 피드
        val followingFeedsFrag = DrawingListFragment()
        val followingFeedsBundle = Bundle()
        followingFeedsBundle.putBoolean("isFollowingFeeds", true)
        followingFeedsFrag.arguments = followingFeedsBundle

        //드다 인터뷰
        val drawingInterviewListFragment = DrawingListFragment()
        val drawingInterviewBundle = Bundle()
        drawingInterviewBundle.putString("strField", "hashTags")
        drawingInterviewBundle.putString("strTags", "#drawinginterview")
        drawingInterviewListFragment.arguments = drawingInterviewBundle

        //리퀘스트 보기
        val requestListFragment = DrawingListFragment()
        val requestBundle = Bundle()
        requestBundle.putString("strField", "hashTags")
        requestBundle.putString("strTags", "#리퀘")
        requestListFragment.arguments = requestBundle

        //이벤트 보기
        val eventListFragment = DrawingListFragment()
        val eventBundle = Bundle()
        eventBundle.putString("strField", "hashTags")
        eventBundle.putString("strTags", "#이벤트참여")
        eventListFragment.arguments = eventBundle

        //피드백
        val feedbackListFragment = DrawingListFragment()
        val feedbackBundle = Bundle()
        feedbackBundle.putString("strField", "hashTags")
        feedbackBundle.putString("strTags", "#피드백")
        feedbackListFragment.arguments = feedbackBundle

        //자캐
        val ownCharacterListFragment = DrawingListFragment()
        val ownCharacterBundle = Bundle()
        ownCharacterBundle.putString("strField", "hashTags")
        ownCharacterBundle.putString("strTags", "#자캐")
        ownCharacterListFragment.arguments = ownCharacterBundle

        //어몽어스
        val amongUsListFragment = DrawingListFragment()
        val amongUsBundle = Bundle()
        amongUsBundle.putString("strField", "hashTags")
        amongUsBundle.putString("strTags", "#어몽어스")
        amongUsListFragment.arguments = amongUsBundle

        //좋아요 누른 순
        val favoritesListFragment = DrawingListFragment()
        val favoritesBundle = Bundle()
        favoritesBundle.putString("strField", "favoritesTime")
        // Uses the uid read from arguments, not the activity's uid that decides whether this tab
        // is shown, so it is null when no arguments were supplied.
        favoritesBundle.putString("strTags", uid)
        favoritesListFragment.arguments = favoritesBundle

        //추천 목록
        val recommendedDrawingListFragment = DrawingListFragment()
        val recommendedBundle = Bundle()
        recommendedBundle.putBoolean("isRecommended", true)
        recommendedDrawingListFragment.arguments = recommendedBundle

        //어제 랭킹
        val lastDayDrawingListFragment = DrawingListFragment()
        val lastDayBundle = Bundle()
        lastDayBundle.putBoolean("isLastDayRank", true)
        lastDayDrawingListFragment.arguments = lastDayBundle

        //요청 목록
        val editableDrawingListFragment = DrawingListFragment()
        val editableBundle = Bundle()
        editableBundle.putBoolean("isEditable", true)
        editableDrawingListFragment.arguments = editableBundle

        drawingListFragmentForAds = drawingListFragment

        // childFragmentManager makes the pages children of this fragment, so their lifecycle
        // follows the home fragment rather than the activity.
        adapter = HomePagerAdapter(childFragmentManager)

        /*
        HomePagerAdapter Item 관련 변수를 추가해주는 곳
        */
        adapter.addFragment(drawingListFragment, "홈")
        // Pages are handed to the adapter in call order. With a non-null activity uid the
        // following tab is second and favourites is last, giving 12 pages; otherwise there are 10
        // and home stays first.
        if (activity != null) {
            if ((activity as MainActivity).uid != null) {
                adapter.addFragment(followingFeedsFrag, "팔로잉")
            }
        }
        adapter.addFragment(recommendedDrawingListFragment, "추천")
        adapter.addFragment(lastDayDrawingListFragment, "어제 랭킹")
        adapter.addFragment(editableDrawingListFragment, "채색 요청")
        adapter.addFragment(drawingInterviewListFragment, "드다 인터뷰")
        adapter.addFragment(ownCharacterListFragment, "#자캐")
        adapter.addFragment(requestListFragment, "#리퀘")
        adapter.addFragment(eventListFragment, "#이벤트참여")
        adapter.addFragment(feedbackListFragment, "#피드백")
        adapter.addFragment(amongUsListFragment, "#어몽어스")
        if (activity != null) {
            if ((activity as MainActivity).uid != null) {
                adapter.addFragment(favoritesListFragment, "좋아요")
            }
        }
        // Assigning a new adapter replaces the previous pages when the pager is rebuilt.
        requireView().findViewById<DrawingDiaryViewPager>(R.id.viewPager).adapter = adapter

        requireView().findViewById<DrawingDiaryViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Runs for any scroll movement, including settling on a page, and only ever hides the
            // progress bar; nothing here makes it visible again.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // ViewPager관련 ProgressBar끄기
                if (this@HomeFragment.activity != null) {
                    val progressBar = (activity as MainActivity).findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom)
                    progressBar.visibility = View.INVISIBLE
                }
            }
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // setupWithViewPager creates one tab per adapter page from the adapter's page titles, so
        // it must come after the adapter is assigned.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<DrawingDiaryViewPager>(R.id.viewPager))
    }
}
