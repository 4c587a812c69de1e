/*
 * Drives the home feed's DrawingListFragment inside MainActivity against seeded Firestore posts,
 * and checks both the rows shown and the documents written back by likes, reports, follows and
 * pull-to-top. Posts are keyed by id, with timestamps counted back from one fixed now, so a larger
 * age places a post lower. Rows are reached by scrolling the recycler to an adapter position and
 * laying it out at 720 x 1280 px, and every click is followed by idle() so transactions and their
 * alarm writes land before the asserts. Some cases call the fragment's listeners directly to reach
 * the failed and late-answer paths.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.doc
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.pngFile
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import com.obsatia.drawingdiary.util.DrawingFromChillibitsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The feed (jobs 3, 4, 5, 6, 9, 11, 15, 24 from the feed side) and the rules its lists rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DrawingListFragmentTest {
    /**
     * Uid of the signed-in account, set in setUp.
     */
    private var me = ""
    /**
     * Taken once per test instance, so every post time and deny time in a case is relative to the
     * same moment.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        resetStandIns()
        // A userId record with no account gives the default author "other" a name in rows.
        db().collection("userId").document("other").set(UserIdDTO(userId = "other", uid = "other"))
        me = user("me")
    }

    /** A post by [uid]; a larger [age] sorts it lower in the feed. */
    private fun post(id: String, uid: String = "other", age: Long = 0, more: ContentDTO.() -> Unit = {}) {
        // timestamp and timestampforsort both get now - age, so age 2000 sorts below age 1000;
        // more runs last and may override any field.
        db().collection("drawingdiaries").document(id).set(ContentDTO(explain = id, imageUrl = "file:///$id.png", uid = uid,
            timestamp = now - age, timestampforsort = now - age, docId = id).apply(more))
        idle()
    }

    /** A 40 x 30 picture file, as a stored post picture. */
    private fun picture() = pngFile(File(RuntimeEnvironment.getApplication().cacheDir, "p1.png"), 40, 30)

    private fun stored(id: String) = doc("drawingdiaries", id).toObject(ContentDTO::class.java)!!

    private fun alarms(): List<AlarmDTO> {
        val task = db().collection("alarms").get()
        idle()
        // Every alarm, in no set order; the callers expect none or one.
        return task.result!!.documents.map { it.toObject(AlarmDTO::class.java)!! }
    }

    private fun homeList(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.main_content) as HomeFragment).drawingListFragmentForAds

    private fun ids(list: DrawingListFragment) = list.contentDTOs.map { it.docId }

    private fun recycler(list: DrawingListFragment) = list.requireView().findViewById<RecyclerView>(R.id.drawinglist_recyclerview)

    /** The row on screen for [position], laid out. */
    private fun row(list: DrawingListFragment, position: Int): View {
        val rv = recycler(list)
        // scrollToPosition only records the target; the measure and layout that follow bind that
        // row, so findViewHolderForAdapterPosition finds it.
        rv.scrollToPosition(position)
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 1280)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(list: DrawingListFragment, position: Int, id: Int) {
        row(list, position).findViewById<View>(id).performClick()
        idle()
    }

    private fun okDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The user's pull to the end of the list, as the recycler reports it. */
    private fun scrollToEnd(list: DrawingListFragment) {
        // Lays the list out first, so there are rows to scroll past.
        row(list, 0)
        // 100000 px is far beyond any page, so the recycler reaches its last row and reports the
        // scroll to the fragment's listener.
        recycler(list).scrollBy(0, 100_000)
        idle()
    }

    /** The pull-to-refresh gesture hands over to the listener the fragment set. */
    private fun pullToRefresh(list: DrawingListFragment) {
        val layout = list.requireView().findViewById<SwipeRefreshLayout>(R.id.my_swipeRefresh_Layout)
        // mListener is SwipeRefreshLayout's private field; reflection reads it so the test calls
        // the same listener a pull would.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    // Job 3: the home tab shows the first page, the next on scrolling to the end, and the newest after a pull to refresh.
    @Test
    fun homeTabPagesAndRefreshes() {
        // Seven posts a second apart, p1 the newest.
        for (i in 1..7) post("p$i", age = i * 1000L)
        val list = homeList(startMain())
        // The first page holds five.
        assertEquals(listOf("p1", "p2", "p3", "p4", "p5"), ids(list))
        assertEquals("p1", row(list, 0).findViewById<TextView>(R.id.detailviewitem_explain_textview).text.toString())
        assertEquals("other", row(list, 0).findViewById<TextView>(R.id.detailviewitem_profile_textview).text.toString())

        scrollToEnd(list)
        // Scrolling to the end adds p6 and p7 after them.
        assertEquals((1..7).map { "p$it" }, ids(list))

        post("p0", age = -1000L)
        pullToRefresh(list)
        // The refresh reloads the first page only: newer p0 to p4, dropping p5 to p7.
        assertEquals((0..4).map { "p$it" }, ids(list))
    }

    // Job 4: a row's time opens that post alone over the feed, as a detail without the bottom bar.
    @Test
    fun rowTimeOpensThePostById() {
        post("p1")
        post("p2", age = 1000L)
        val activity = startMain()
        // Row 1 is p2, the older of the two.
        click(homeList(activity), 1, R.id.detailviewitem_time_textview)
        val detail = activity.supportFragmentManager.findFragmentById(R.id.main_content) as DrawingListFragment
        assertEquals("p2", detail.docId)
        assertEquals(listOf("p2"), ids(detail))
        // The detail hides the bottom bar; Back brings it back.
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).visibility)
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).visibility)
    }

    // AlarmContentListener: a push naming a post that is gone opens the alarms instead.
    @Test
    fun pushOfDeletedPostOpensAlarms() {
        // A start intent with a docId extra, as a push opens it; no post with that id exists.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("docId", "gone")).setup().get()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is AlarmFragment)
    }

    // Job 5: the heart of a row likes the post and tells its author (alarm kind 0).
    @Test
    fun heartLikesThePost() {
        post("p1")
        val list = homeList(startMain())
        click(list, 0, R.id.detailviewitem_favorite_imageview)
        val p1 = stored("p1")
        assertEquals(1, p1.favoriteCount)
        assertEquals(true, p1.favorites[me])
        assertNotNull(p1.favoritesTime[me])
        val alarm = alarms().single()
        // One alarm of kind 0 from me to the author of p1, with the message text built from me's
        // id.
        assertEquals(listOf(0, "other", me, "p1", "me님이 좋아요를 눌렀습니다."),
            listOf(alarm.kind, alarm.destinationUid, alarm.uid, alarm.docId, alarm.message))
        val heart = row(list, 0).findViewById<View>(R.id.detailviewitem_favorite_imageview)
        assertEquals(View.VISIBLE, heart.visibility)
        assertEquals("좋아요1개", row(list, 0).findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).text.toString())
    }

    // Job 6: reporting a post stores the report, tells the developer (alarm kind 4) and the post leaves the feed.
    @Test
    fun reportHidesThePost() {
        post("p1")
        post("p2", age = 1000L)
        val list = homeList(startMain())
        click(list, 0, R.id.detailviewitem_warning_imageview)
        okDialog()
        val p1 = stored("p1")
        assertEquals(mapOf(me to true), p1.denies)
        assertEquals(1, p1.denyCount)
        // The deny time is set at least 59 minutes after now.
        assertTrue(p1.timestampfordeny!! > now + 59 * 60 * 1000L)
        assertEquals("신고가 접수되었습니다.", ShadowToast.getTextOfLatestToast())
        val alarm = alarms().single()
        // Kind 4, addressed to the developer's uid.
        assertEquals(listOf(4, "drawingdiary_developer", me, "p1"), listOf(alarm.kind, alarm.destinationUid, alarm.uid, alarm.docId))

        pullToRefresh(list)
        // After the refresh p1 is left out, since its deny time lies ahead.
        assertEquals(listOf("p2"), ids(list))
    }

    // Job 9: the edit icon of an editable post opens the posting screen on its picture, which starts the drawing screen.
    @Test
    fun editIconOpensColouring() {
        post("p1") { isEditable = true }
        post("p2", age = 1000L)
        val activity = startMain()
        val list = homeList(activity)
        // Rows of posts that are not editable keep the icon INVISIBLE, holding its space.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById<View>(R.id.imgv_edit_image).visibility)
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.imgv_edit_image).visibility)
        click(list, 0, R.id.imgv_edit_image)
        val posting = activity.supportFragmentManager.findFragmentById(R.id.main_content) as PostDrawingFragment
        assertEquals("file:///p1.png", posting.requireArguments().getString("imgUrl"))
        // the posting screen also asks for the storage permissions
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component != null }
        assertEquals(DrawingFromChillibitsActivity::class.java.name, started.component!!.className)
        assertEquals("file:///p1.png", started.getStringExtra("imgUrl"))
    }

    // Job 11: following a row's author updates both users' documents and tells the author (alarm kind 2).
    @Test
    fun followFromRow() {
        post("p1")
        val list = homeList(startMain())
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.tv_follow).visibility)
        click(list, 0, R.id.tv_follow)
        okDialog()
        // The follow writes finish asynchronously, so the test polls until the alarm exists.
        assertTrue(idleUntil { alarms().isNotEmpty() })
        val mine = doc("users", me).toObject(FollowDTO::class.java)!!
        val others = doc("users", "other").toObject(FollowDTO::class.java)!!
        assertEquals(listOf(1, mapOf("other" to true)), listOf(mine.followingCount, mine.followings))
        assertEquals(listOf(1, mapOf(me to true)), listOf(others.followerCount, others.followers))
        val alarm = alarms().single()
        assertEquals(listOf(2, "other", me), listOf(alarm.kind, alarm.destinationUid, alarm.uid))
        // After following, the row's follow text is GONE.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.tv_follow).visibility)
    }

    // Job 15: pulling one's own post to the top re-stamps it; the same author's next pull is refused.
    @Test
    fun pullOwnPostToTop() {
        post("p1")
        post("m1", uid = me, age = 1000L)
        post("m2", uid = me, age = 2000L)
        val activity = startMain()
        val list = homeList(activity)
        // Row 1 is m1; row 0 is p1 by other.
        click(list, 1, R.id.detailviewitem_to_latest_imageview)
        okDialog()
        // Re-stamped with the current time, so not below now.
        assertTrue(stored("m1").timestampforsort!! >= now)
        assertTrue(activity.newSorting)
        assertEquals("그림을 최신 그림으로 올렸습니다.", ShadowToast.getTextOfLatestToast())

        // m2 is by the same author right after: refused, its sort time stays at now - 2000.
        click(list, 2, R.id.detailviewitem_to_latest_imageview)
        okDialog()
        assertEquals(now - 2000L, stored("m2").timestampforsort)
        assertEquals("같은 사용자의 그림을 연속으로 올릴 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    // Job 24: a row's picture opens the zoom screen on the post's pictures; a downloadable one is saved from there.
    @Test
    fun pictureOpensZoomAndSaves() {
        val picture = picture()
        post("p1") { imageUrl = Uri.fromFile(picture).toString(); isDownloadAble = true }
        val activity = startMain()
        val pager = row(homeList(activity), 0).findViewById<ViewGroup>(R.id.mViewPager_detail_image)
        // The pager's first child is the post's first picture.
        pager.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Uri.fromFile(picture).toString()), started.getStringArrayExtra("arrImgUrl")!!.toList())

        val zoom = Robolectric.buildActivity(ZoomImageActivity::class.java, started).setup().get()
        // The zoom pager tags each page's image view with its index; the test waits until page 0
        // holds a drawable.
        assertTrue(idleUntil { zoom.findViewById<ViewGroup>(R.id.zoom_viewpager).findViewWithTag<ImageView>(0)?.drawable != null })
        zoom.findViewById<View>(R.id.btn_save_zoom_image).performClick()
        // single() requires exactly one saved file.
        val saved = zoom.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(saved.name.startsWith("DrawingDiary_"))
        // the picture as shown, fitted to the screen
        val png = BitmapFactory.decodeFile(saved.path)
        // 40 x 30 is 4:3, so width * 3 equals height * 4 at any scale; 720 x 540 gives 2160 on
        // both sides.
        assertEquals(png.width * 3, png.height * 4)
    }

    // Job 3: leaving the feed before its pictures are ready; pictures that finish later leave the new tab running.
    @Test
    fun leavingTheFeedBeforeItsPicturesLoad() {
        post("p1") { imageUrl = Uri.fromFile(picture()).toString() }
        val activity = startMain()
        // Laying out row 0 starts its picture load.
        row(homeList(activity), 0) // its pictures start loading
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_favorite_alarm
        activity.supportFragmentManager.executePendingTransactions()
        Thread.sleep(2000) // the pictures are decoded off the main thread; what they report runs on idle()
        idle()
        // The late picture results leave the alarms tab in place.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is AlarmFragment)
    }

    // A feed query that fails, or answers after the feed was left for the post screen, ends the loading;
    // an author without a userId record is a row without a name.
    @Test
    fun failedLateAndNamelessFeed() {
        // p1 is the newest, and its author uid has no userId record.
        post("p1", uid = "nameless")
        for (i in 2..6) post("p$i", age = i * 1000L)
        val activity = startMain()
        val list = homeList(activity)
        assertEquals("", row(list, 0).findViewById<TextView>(R.id.detailviewitem_profile_textview).text.toString())
        val adapter = recycler(list).adapter as DrawingListFragment.DetailRecyclerViewAdapter
        // A task that has already failed, handed straight to both listeners as if the queries had
        // answered with an error.
        val failed = Tasks.forException<QuerySnapshot>(FirebaseFirestoreException("offline"))
        QueryCompleteListener(adapter).onComplete(failed)
        ContentsCompleteListener(adapter).onComplete(failed)
        idle()
        // The failed answers leave the five loaded posts as they were and hide the progress bar.
        assertEquals((1..5).map { "p$it" }, ids(list))
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.progress_bar_from_drawinglist).visibility)

        recycler(list).scrollBy(0, 100_000) // the next page is asked for
        // The tab changes before the next page's query answers; idle() then delivers the answer to
        // a feed no longer shown.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_add_photo
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is PostDrawingFragment)
    }

    // QueryCompleteListener: a post shows once its deny time has passed and while it has fewer than two reports;
    // blocked authors' posts never show.
    @Test
    fun feedFiltersReportedAndBlocked() {
        // me blocks the uid "bad".
        db().collection("users").document(me).set(FollowDTO(blockings = hashMapOf("bad" to true), blockingCount = 1))
        post("clean")
        post("denyPending", age = 1000L) { denyCount = 1; timestampfordeny = now + 3600_000L }
        post("denyPassed", age = 2000L) { denyCount = 1; timestampfordeny = now - 1000L }
        post("deniedTwice", age = 3000L) { denyCount = 2; timestampfordeny = now - 1000L }
        post("blocked", uid = "bad", age = 4000L)
        val list = homeList(startMain())
        // clean passes; denyPending waits for its deny time; denyPassed is past it with one
        // report; deniedTwice has two; blocked is by a blocked uid.
        assertEquals(listOf("clean", "denyPassed"), ids(list))
    }

    // An author blocked while the feed is open (from his profile; here written straight to the users document)
    // leaves it at the next pull to refresh.
    @Test
    fun refreshDropsNewlyBlockedAuthor() {
        db().collection("userId").document("third").set(UserIdDTO(userId = "third", uid = "third"))
        post("p1")
        post("t1", uid = "third", age = 1000L)
        val list = homeList(startMain())
        assertEquals(listOf("p1", "t1"), ids(list))
        // me's blocking of other is written after the first load.
        db().collection("users").document(me).set(FollowDTO(blockings = hashMapOf("other" to true), blockingCount = 1))
        pullToRefresh(list)
        assertEquals(listOf("t1"), ids(list))
    }

    // The cursor: pages go on after posts left out, without duplicates, and stop at the end.
    @Test
    fun pagingCursorSkipsHiddenPostsAndStops() {
        // q2, q3 and q7 have two reports each, so they are never shown.
        for (i in 1..8) post("q$i", age = i * 1000L) { if (i == 2 || i == 3 || i == 7) denyCount = 2 }
        val list = homeList(startMain())
        // The first page fetches q1 to q5 of the eight; dropping q2 and q3 leaves three rows.
        assertEquals(listOf("q1", "q4", "q5"), ids(list))
        scrollToEnd(list)
        // The next page starts after q5, the last fetched post rather than the last shown, and
        // covers q6 to q8; q7 is dropped.
        assertEquals(listOf("q1", "q4", "q5", "q6", "q8"), ids(list))
        scrollToEnd(list)
        // Two more pulls past the end add nothing and repeat nothing.
        scrollToEnd(list)
        assertEquals(listOf("q1", "q4", "q5", "q6", "q8"), ids(list))
        assertTrue(list.loadedComplete)
    }

    // FavoriteEventTransaction: a second tap takes the like back; other users' likes and counts stay; one alarm only.
    @Test
    fun likeToggleKeepsOtherLikes() {
        // Seeded with one like by "fan", time 5.
        post("p1") { favoriteCount = 1; favorites = hashMapOf("fan" to true); favoritesTime = hashMapOf("fan" to 5L) }
        val list = homeList(startMain())
        click(list, 0, R.id.detailviewitem_favorite_imageview)
        // The first tap adds me: 1 + 1 = 2.
        assertEquals(2, stored("p1").favoriteCount)
        click(list, 0, R.id.detailviewitem_favorite_imageview)
        val p1 = stored("p1")
        // The second tap removes only me's entries, back to count 1 and fan's maps.
        assertEquals(listOf(1, mapOf("fan" to true), mapOf("fan" to 5L)), listOf(p1.favoriteCount, p1.favorites, p1.favoritesTime))
        assertEquals(1, list.contentDTOs[0].favoriteCount)
        assertEquals("좋아요1개", row(list, 0).findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).text.toString())
        // Only the first tap wrote an alarm.
        assertEquals(1, alarms().size)
    }

    // WarningEventTransaction and ReportClickListener: one count per reporter, a repeat changes nothing, the
    // developer's report counts one more, and the developer's own posts are never reported.
    @Test
    fun reportCounts() {
        // p1 already has one report by "a" and is past its deny time, so it shows as row 0.
        post("p1") { denies = hashMapOf("a" to true); denyCount = 1; timestampfordeny = now - 1000L }
        post("dev", uid = "drawingdiary_developer", age = 1000L)
        post("p3", age = 2000L)
        // Gives the developer uid a userId record, so its post row has a name.
        db().collection("userId").document("drawingdiary_developer").set(UserIdDTO(userId = "dev", uid = "drawingdiary_developer"))
        val list = homeList(startMain())
        // me reports p1 twice: the first adds one, 1 to 2, and the repeat changes nothing.
        for (i in 1..2) {
            click(list, 0, R.id.detailviewitem_warning_imageview)
            okDialog()
        }
        assertEquals(2, stored("p1").denyCount)
        click(list, 1, R.id.detailviewitem_warning_imageview)
        okDialog()
        // The developer's own post keeps a count of 0.
        assertEquals(0, stored("dev").denyCount)
        // One alarm in all: from the first report of p1; the repeat and the developer's post wrote
        // none.
        assertEquals(1, alarms().size)

        // the signed-in account stands for the developer account (string developer_uid)
        list.developerUid = me
        click(list, 2, R.id.detailviewitem_warning_imageview)
        okDialog()
        // p3 had no reports; one report from the developer uid raises it from 0 to 2.
        assertEquals(2, stored("p3").denyCount)
    }
}
