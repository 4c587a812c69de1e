/*
 * Exercises the user-list screens: the block list, the likers of a feed row, and the follower and
 * following lists, all read from records seeded in the users and drawingdiaries collections. Each
 * test seeds FollowDTO or ContentDTO documents and opens a screen in one of two ways: it takes the
 * intent captured by nextStartedActivityForResult and rebuilds the activity from it, or it builds
 * the intent by hand. It then taps rows and buttons and reads the stored records back. Follows are
 * checked on both sides: the viewer's followings and count, the target's followers and count, and
 * one alarm of kind 2 per follow.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.doc
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.rows
import com.obsatia.drawingdiary.signUp
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 12 (block list), 19 (likers) and 20 (follow lists). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListsTest {
    @Before fun setUp() = resetStandIns()


    /**
     * Row lookups shared by every list screen, which use the same view ids for the user name and
     * the follow button.
     */
    private fun View.name() = findViewById<TextView>(R.id.commentviewitem_textview_profile)
    private fun View.followButton() = findViewById<Button>(R.id.btn_follow)
    /**
     * Reads a user's follow record back from the users collection; the !! makes the test fail at
     * once if that record was never written.
     */
    private fun follow(uid: String) = doc("users", uid).toObject(FollowDTO::class.java)!!
    /**
     * Waits for the alarms query before taking its result, then keeps only kind 2, the kind these
     * follow checks expect, so alarms of other kinds do not change the count.
     */
    private fun followAlarms() = db().collection("alarms").get().also { idle() }.result!!.documents
        .map { it.toObject(AlarmDTO::class.java)!! }.filter { it.kind == 2 }

    /** Job 12: the main menu's block list shows the blocked user; unblocking takes it out of the stored blockings. */
    @Test
    fun blockListShowsBlockedUsersAndUnblocks() {
        val other = user("blocked")
        val me = user("me")
        // The blocked uid is counted in both blockings and blockingCount, so the unblock check can
        // see both return to empty and 0.
        db().collection("users").document(me).set(FollowDTO(blockingCount = 1, blockings = hashMapOf(other to true)))
        idle()
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.action_block_list)
        // The menu item starts BlockActivity for a result; replaying the recorded intent gives the
        // built activity the same extras the main screen put in.
        val started = shadowOf(main).nextStartedActivityForResult
        val block = Robolectric.buildActivity(BlockActivity::class.java, started.intent).setup().get()
        idle()
        // single() also asserts that exactly one row was bound, matching the one entry in
        // blockings.
        val row = rows(block.findViewById(R.id.user_recyclerview_from_block)).single()
        assertEquals("blocked", row.name().text.toString())
        row.findViewById<Button>(R.id.btn_block).performClick()
        idle()
        assertTrue(follow(me).blockings.isEmpty())
        assertEquals(0, follow(me).blockingCount)
    }

    /** Job 19: a feed row's like counter opens the likers; following one (the viewer has no users record yet) writes both sides and alarms; a tap returns the user. */
    @Test
    fun likersFromAFeedRowAndFollowOne() {
        val liker = user("liker")
        val me = user("me")
        // A post owned by the viewer with one like, where favoriteCount and the favorites map
        // agree.
        db().collection("drawingdiaries").document("d1").set(ContentDTO(uid = me, docId = "d1", imageUrl = "file:///none.png",
            timestamp = 1L, timestampforsort = 1L, favoriteCount = 1, favorites = hashMapOf(liker to true)))
        idle()
        val main = startMain()
        val home = main.supportFragmentManager.findFragmentById(R.id.main_content) as HomeFragment
        // The feed is a child fragment of HomeFragment; its first row is d1, the only post stored.
        val feedRow = rows(home.drawingListFragmentForAds.requireView().findViewById(R.id.drawinglist_recyclerview)).first()
        feedRow.findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val favorite = Robolectric.buildActivity(FavoriteActivity::class.java, started.intent).setup().get()
        idle()
        val row = rows(favorite.findViewById(R.id.user_recyclerview)).single()
        assertEquals("liker", row.name().text.toString())
        // The button is visible because the viewer does not follow this user yet.
        assertEquals(View.VISIBLE, row.followButton().visibility)

        row.followButton().performClick()
        idle()
        // The viewer had no users record before the click, so these checks show that the follow
        // creates the record rather than only updating one.
        assertEquals(mapOf(liker to true), follow(me).followings)
        assertEquals(1, follow(me).followingCount)
        assertEquals(mapOf(me to true), follow(liker).followers)
        assertEquals(1, follow(liker).followerCount)
        // Exactly one alarm, addressed to the followed user as destinationUid and sent by the
        // viewer as uid.
        assertEquals(listOf(liker to me), followAlarms().map { it.destinationUid to it.uid })

        // Tapping the name rather than the button ends FavoriteActivity with RESULT_OK and the
        // tapped uid as destinationUid.
        row.name().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(favorite).resultCode)
        assertEquals(liker, shadowOf(favorite).resultIntent.getStringExtra("destinationUid"))
        assertTrue(favorite.isFinishing)
    }

    /** Job 20: the profile's counts open followers and followings; follow from there; a tap returns the user to open the profile. */
    @Test
    fun followersAndFollowingsFromTheProfile() {
        val fan = user("fan")
        val idol = user("idol")
        val me = user("me")
        // The viewer has one follower who is not followed back and one followed user, so each list
        // shows one row, with different button states.
        db().collection("users").document(me).set(FollowDTO(followerCount = 1, followers = hashMapOf(fan to true),
            followingCount = 1, followings = hashMapOf(idol to true)))
        idle()
        val main = startMain()
        // Selecting the account tab puts the viewer's UserFragment in the main content.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_account
        idle()
        val profile = main.supportFragmentManager.findFragmentById(R.id.main_content) as UserFragment
        // This area opens FollowListActivity, which hosts both list fragments at once.
        profile.requireView().findViewById<View>(R.id.layout_follow_list).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val lists = Robolectric.buildActivity(FollowListActivity::class.java, started.intent).setup().get()
        idle()
        val followers = lists.supportFragmentManager.fragments.filterIsInstance<FollowerListFragment>().single()
        val followings = lists.supportFragmentManager.fragments.filterIsInstance<FollowListFragment>().single()
        val fanRow = rows(followers.requireView().findViewById(R.id.user_recyclerview)).single()
        val idolRow = rows(followings.requireView().findViewById(R.id.user_recyclerview)).single()
        assertEquals("fan", fanRow.name().text.toString())
        assertEquals(View.VISIBLE, fanRow.followButton().visibility)
        assertEquals("idol", idolRow.name().text.toString())
        // A user who is already followed gets INVISIBLE rather than GONE, so the button still
        // takes up its space in the row.
        assertEquals(View.INVISIBLE, idolRow.followButton().visibility)

        fanRow.followButton().performClick()
        idle()
        // The new follow joins the existing map, and the count goes from 1 to 2.
        assertEquals(mapOf(idol to true, fan to true), follow(me).followings)
        assertEquals(2, follow(me).followingCount)
        assertEquals(mapOf(me to true), follow(fan).followers)
        assertEquals(listOf(fan to me), followAlarms().map { it.destinationUid to it.uid })

        idolRow.name().performClick()
        assertTrue(lists.isFinishing)
        // The finished activity's result code and intent are handed to MainActivity by hand, as
        // the system would deliver them.
        shadowOf(main).receiveResult(started.intent, shadowOf(lists).resultCode, shadowOf(lists).resultIntent)
        idle()
        // The result makes MainActivity add a UserFragment whose destinationUid argument is the
        // tapped user.
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<UserFragment>()
            .any { it.requireArguments().getString("destinationUid") == idol })
    }

    /** A first follow from another user's follow list, by a user with no users record yet, still sends the alarm. */
    @Test
    fun firstFollowFromAFollowListAlarms() {
        val fan = user("fan")
        val star = user("star")
        val me = user("me")
        // Only the followed user has a record; the viewer has none, so the follow must create the
        // viewer's record before the alarm can be checked.
        db().collection("users").document(star).set(FollowDTO(followerCount = 1, followers = hashMapOf(fan to true)))
        idle()
        // These extras name whose lists to show and who is viewing them, the same keys the main
        // screen's intent carried.
        val intent = Intent().putExtra("destinationUid", star).putExtra("currentUserUid", me).putExtra("currentUserUserId", "me")
        val lists = Robolectric.buildActivity(FollowListActivity::class.java, intent).setup().get()
        idle()
        val followers = lists.supportFragmentManager.fragments.filterIsInstance<FollowerListFragment>().single()
        // The only follower row belongs to a user the viewer does not follow, so its button
        // performs a first follow.
        rows(followers.requireView().findViewById(R.id.user_recyclerview)).single().followButton().performClick()
        idle()
        assertEquals(mapOf(fan to true), follow(me).followings)
        assertEquals(listOf(fan to me), followAlarms().map { it.destinationUid to it.uid })
    }

    /** A deleted account (no userId record) in the block, likers and follow lists is a row without a name. */
    @Test
    fun deletedAccountIsARowWithoutAName() {
        // The account is made by signUp alone, so it has no userId record, as with a deleted
        // account.
        val gone = signUp("gone@example.com")
        val me = user("me")
        // The same uid fills all three maps and the post's one like, so each of the four lists has
        // exactly one row for it.
        db().collection("users").document(me).set(FollowDTO(blockingCount = 1, blockings = hashMapOf(gone to true),
            followerCount = 1, followers = hashMapOf(gone to true), followingCount = 1, followings = hashMapOf(gone to true)))
        db().collection("drawingdiaries").document("d1").set(ContentDTO(uid = me, docId = "d1", favoriteCount = 1, favorites = hashMapOf(gone to true)))
        idle()
        val mine = Intent().putExtra("currentUserUid", me).putExtra("currentUserUserId", "me")
        val block = Robolectric.buildActivity(BlockActivity::class.java, mine).setup().get()
        // Intent(mine) copies the shared extras, so each screen gets its own intent with its
        // specific extras added.
        val favorite = Robolectric.buildActivity(FavoriteActivity::class.java, Intent(mine).putExtra("destinationUid", me).putExtra("docId", "d1")).setup().get()
        val lists = Robolectric.buildActivity(FollowListActivity::class.java, Intent(mine).putExtra("destinationUid", me)).setup().get()
        idle()
        val shown = listOf(block.findViewById<RecyclerView>(R.id.user_recyclerview_from_block), favorite.findViewById(R.id.user_recyclerview)) +
            lists.supportFragmentManager.fragments.filter { it is FollowerListFragment || it is FollowListFragment }.map { it.requireView().findViewById<RecyclerView>(R.id.user_recyclerview) }
        // Two activity lists plus the two follow fragments; the size check fails if a fragment
        // lookup found nothing.
        assertEquals(4, shown.size)
        // An empty name, rather than a crash or a dropped row, is expected for a uid with no
        // userId record.
        for (rv in shown) assertEquals("", rows(rv).single().name().text.toString())
    }
}
