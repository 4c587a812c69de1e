/*
 * Tests UserFragment, the profile screen, inside MainActivity. Another user's profile is added
 * over main_content with a destinationUid argument; one's own profile is opened from the bottom
 * navigation's account item. Tests write documents to drawingdiaries, users, userId and
 * profileImages, click buttons and post-row icons, and answer AlertDialogs and activity results.
 * They then read documents back with doc() and alarms(). row() lays the list out in a very tall
 * box so that a view holder exists for the row asked for. The last test calls the fragment's
 * completion listeners directly with failed tasks.
 */
package com.obsatia.drawingdiary.navigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.doc
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.pngFile
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.signInAs
import com.obsatia.drawingdiary.signUp
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The profile (UserFragment) as MainActivity hosts it: jobs 5, 6, 10-15 and 28, and their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserFragmentTest {
    /**
     * uids returned by user(). They are assigned again in setUp before every test.
     */
    private lateinit var me: String
    private lateinit var other: String

    @Before
    fun setUp() {
        resetStandIns()
        // other is made first and me last; the tests act as me, and every expected ownership check
        // depends on that.
        other = user("other")
        me = user("me")
    }

    // ---- helpers ----

    private fun post(id: String, uid: String, time: Long, imageUrl: String? = "file:///none/$id.png", denyCount: Int = 0) {
        // Every post gets the explanation "#tag id" and a sort time equal to its timestamp. By
        // default its imageUrl points to a file that is never written. denyCount lets the rule
        // tests create posts that have been reported.
        db().collection("drawingdiaries").document(id).set(
            ContentDTO(explain = "#tag $id", imageUrl = imageUrl, uid = uid, timestamp = time,
                timestampforsort = time, denyCount = denyCount, docId = id))
        // idle() lets the write finish before a screen reads it.
        idle()
    }

    /** Another user's profile over main_content, as OpenUserClickListener adds it. */
    private fun openProfile(activity: MainActivity, uid: String): UserFragment {
        // destinationUid is the only argument the fragment needs to show that user.
        val fragment = UserFragment().apply { arguments = Bundle().apply { putString("destinationUid", uid) } }
        activity.supportFragmentManager.beginTransaction().add(R.id.main_content, fragment).addToBackStack(null).commit()
        idle()
        return fragment
    }

    /** One's own profile: the bottom navigation's account item. */
    private fun ownProfile(activity: MainActivity): UserFragment {
        // Selecting the account item puts one's own UserFragment in main_content; idle() runs that
        // before the cast.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_account
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.main_content) as UserFragment
    }

    /**
     * Finds a view in the fragment's layout, typed as the caller asks.
     */
    private fun <T : View> UserFragment.v(id: Int): T = requireView().findViewById(id)

    private fun UserFragment.row(position: Int): View {
        val rv = v<RecyclerView>(R.id.account_recyclerview)
        // Measuring 1080 by 20000 exactly makes a short list bind every row.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and !!
        // then fails the test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The newest dialog, cast so its buttons can be reached; it fails if none has opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogInput(text: String): EditText {
        // categoryEditText is the input field of these text dialogs. OK followed by idle() lets
        // the save run; the field is returned so callers can read its error.
        val editText = dialog().findViewById<EditText>(R.id.categoryEditText)!!
        editText.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return editText
    }

    /**
     * Counts the rows the adapter currently holds.
     */
    private fun UserFragment.rowCount() = v<RecyclerView>(R.id.account_recyclerview).adapter!!.itemCount

    /**
     * A user's follow document; !! fails the test if it was never written.
     */
    private fun follow(uid: String) = doc("users", uid).toObject(FollowDTO::class.java)!!

    /**
     * Alarms of one kind, read as raw maps. In these tests a like gives kind 0, a follow kind 2
     * and a report kind 4.
     */
    private fun alarms(kind: Int) = db().collection("alarms").whereEqualTo("kind", kind).get()
        .also { idle() }.result!!.documents.map { it.data!! }

    // ---- jobs ----

    @Test
    fun job10_profileShowsUserCountsPictureAndPagedPosts() {
        // Name and introduction come from the userId record.
        db().collection("userId").document(other)
            .set(UserIdDTO(userId = "other", uid = other, introduce = "hello other"))
        // The two counts come from the users document.
        db().collection("users").document(other).set(FollowDTO(followerCount = 3, followingCount = 2))
        // The picture file sits at userProfileImages/uid under FirebaseStorage.folder, and its
        // file Uri is stored in profileImages.
        val face = pngFile(File(FirebaseStorage.folder, "userProfileImages/$other"))
        db().collection("profileImages").document(other).set(mapOf("image" to Uri.fromFile(face).toString()))
        // Seven posts, p1 to p7, with rising times. The first page holds 5, newest first, so row 0
        // is p7.
        for (i in 1..7) post("p$i", other, 1000L + i)
        val f = openProfile(startMain(), other)

        assertEquals("other", f.v<TextView>(R.id.account_tv_userId).text.toString())
        assertEquals("hello other", f.v<TextView>(R.id.account_tv_introduce).text.toString())
        assertEquals("3", f.v<TextView>(R.id.account_tv_follower_count).text.toString())
        assertEquals("2", f.v<TextView>(R.id.account_tv_following_count).text.toString())
        // Glide cross-fades from the default icon to the stored picture
        assertTrue(idleUntil { (f.v<ImageView>(R.id.account_iv_profile).drawable as? TransitionDrawable)?.getDrawable(1) is BitmapDrawable })
        val rv = f.v<RecyclerView>(R.id.account_recyclerview)
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals("#tag p7", f.row(0).findViewById<TextView>(R.id.detailviewitem_explain_textview).text.toString())
        assertEquals("other", f.row(0).findViewById<TextView>(R.id.detailviewitem_profile_textview).text.toString())

        // scrolling to the end loads the next page
        rv.layout(0, 0, 1080, 1920)
        rv.smoothScrollToPosition(4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idle()
        // The 5 first-page posts plus the 2 remaining ones give 7.
        assertEquals(7, rv.adapter!!.itemCount)
    }

    @Test
    fun job11_followFromProfile() {
        val f = openProfile(startMain(), other)
        // On another user's profile this button follows that user.
        f.v<Button>(R.id.account_btn_follow_signout).performClick()
        idle()

        assertTrue(follow(me).followings.containsKey(other))
        assertEquals(1, follow(me).followingCount)
        assertTrue(follow(other).followers.containsKey(me))
        // The follower count on screen updates to 1 without reopening the profile.
        assertEquals("1", f.v<TextView>(R.id.account_tv_follower_count).text.toString())
        // The follow alarm is written in the background, so idleUntil waits for a kind 2 alarm
        // from me to other.
        assertTrue(idleUntil { alarms(2).any { it["destinationUid"] == other && it["uid"] == me } })
    }

    @Test
    fun job12_blockFromProfile() {
        val activity = startMain()
        val f = openProfile(activity, other)
        f.v<Button>(R.id.account_btn_blocking).performClick()
        idle()

        // Blocking is stored in me's own follow document.
        assertTrue(follow(me).blockings.containsKey(other))
        // The button then offers to unblock.
        assertEquals(activity.getString(R.string.txt_unblocking), f.v<Button>(R.id.account_btn_blocking).text.toString())
    }

    @Test
    fun job13_editOwnUserIdAndIntroduction() {
        val f = ownProfile(startMain())
        f.v<Button>(R.id.account_btn_edit_userId).performClick()
        // Saves the new userId through the dialog.
        dialogInput("newname")
        assertEquals("newname", doc("userId", me).get("userId"))
        assertEquals("newname", f.v<TextView>(R.id.account_tv_userId).text.toString())

        f.v<Button>(R.id.account_btn_edit_introduce).performClick()
        dialogInput("I draw cats")
        assertEquals("I draw cats", doc("userId", me).get("introduce"))
        assertEquals("I draw cats", f.v<TextView>(R.id.account_tv_introduce).text.toString())
        // Editing the introduction leaves the userId saved just before it unchanged.
        assertEquals("newname", doc("userId", me).get("userId"))
    }

    @Test
    fun job14_changeProfilePicture() {
        // Grants read permission first; the test expects the picture tap to go straight to
        // ACTION_PICK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = startMain()
        val stored = File(FirebaseStorage.folder, "userProfileImages/$me")
        // A second picture replaces the first one, on the profile too.
        for (color in listOf(0xfffa8c14.toInt(), 0xff14968c.toInt())) {
            val f = ownProfile(activity)
            f.v<ImageView>(R.id.account_iv_profile).performClick()
            val pick = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_PICK, pick.action)
            val picked = pngFile(File(activity.cacheDir, "picked.png"), color = color)
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            idle()

            val crop = shadowOf(activity).nextStartedActivity
            assertEquals(UCropActivity::class.java.name, crop.component!!.className)
            // The crop output Uri comes from the request. The test writes the cropped picture
            // there itself, since no crop activity runs.
            val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
            pngFile(File(output.path!!), color = color)
            shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))

            // the upload ends on the home tab
            assertTrue(idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) !is UserFragment })
            // The stored image points at the fixed file userProfileImages/me, so the second upload
            // overwrites the first.
            assertEquals(stored.path, Uri.parse(doc("profileImages", me).get("image") as String).path)
            val profile = ownProfile(activity).v<ImageView>(R.id.account_iv_profile)
            assertTrue(idleUntil {
                // The drawable may be a TransitionDrawable or a plain bitmap. Its centre pixel
                // must equal this pass's colour, which fails on the second pass if the old picture
                // is still shown.
                val shown = profile.drawable.let { (it as? TransitionDrawable)?.getDrawable(1) ?: it } as? BitmapDrawable
                shown?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == color
            })
        }
    }

    @Test
    fun job28_signOutFromOwnProfile() {
        val activity = startMain()
        val f = ownProfile(activity)
        // On one's own profile the same button signs out.
        f.v<Button>(R.id.account_btn_follow_signout).performClick()
        idle()

        // Signing out starts LoginActivity, finishes MainActivity and leaves no current user.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun job5_likeAPostFromProfile() {
        post("p1", other, 1000L)
        val f = openProfile(startMain(), other)
        // Likes p1 from the list row.
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).performClick()
        idle()

        val stored = doc("drawingdiaries", "p1").toObject(ContentDTO::class.java)!!
        assertTrue(stored.favorites.containsKey(me))
        assertEquals(1, stored.favoriteCount)
        // The row's counter text updates to show one like.
        assertEquals("좋아요1개", f.row(0).findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).text.toString())
        // A kind 0 alarm goes to the post's owner and names the post.
        assertTrue(alarms(0).any { it["destinationUid"] == other && it["uid"] == me && it["docId"] == "p1" })

        // A second tap takes the like back, and is saved even when the user goes back at once.
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).performClick()
        f.requireActivity().supportFragmentManager.popBackStackImmediate()
        idle()
        assertTrue(doc("drawingdiaries", "p1").toObject(ContentDTO::class.java)!!.favorites.isEmpty())
    }

    @Test
    fun likeRaisesAPostOnlyWhenItsOwnerDiffersFromTheLastLiked() {
        post("p1", other, 1000L)
        post("p2", other, 2000L)
        val f = openProfile(startMain(), other)
        // Both posts belong to other. With rising times and newest first, row 0 is p2 and row 1 is
        // p1.
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).performClick()
        idle()
        f.row(1).findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).performClick()
        idle()

        val sorts = listOf("p1", "p2").map { doc("drawingdiaries", it).toObject(ContentDTO::class.java)!!.timestampforsort!! }
        // The first like finds no earlier owner and raises that post's sort time above 2000. The
        // second like has the same owner as the last one liked, so it does not raise the other
        // post. That leaves exactly one raised.
        assertEquals(1, sorts.count { it > 2000L })
    }

    @Test
    fun job16_messageButtonCreatesTheRoomOnceThenReusesIt() {
        val activity = startMain()
        val f = openProfile(activity, other)
        // The message button is tapped twice. Each tap starts MessageActivity with the docId of
        // the chat room.
        val docIds = (1..2).map {
            f.v<Button>(R.id.account_btn_message).performClick()
            idle()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(MessageActivity::class.java.name, started.component!!.className)
            started.getStringExtra("docId")
        }
        val rooms = db().collection("chat").get().also { idle() }.result!!.documents
        // Only one room exists, and both taps carried its id.
        assertEquals(listOf(rooms.single().id, rooms.single().id), docIds)
        // The room's users map holds both uids.
        assertEquals(setOf(me, other), (rooms.single().get("users") as Map<*, *>).keys)
    }

    @Test
    fun job6_reportAPostFromProfile() {
        post("p1", other, 1000L)
        val activity = startMain()
        val f = openProfile(activity, other)
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_warning_imageview).performClick()
        // The warning icon asks in a dialog; OK records the report.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val stored = doc("drawingdiaries", "p1").toObject(ContentDTO::class.java)!!
        assertTrue(stored.denies.containsKey(me))
        assertEquals(1, stored.denyCount)
        // The report alarm goes to the uid in the developer_uid resource.
        val developer = activity.getString(R.string.developer_uid)
        assertTrue(alarms(4).any { it["destinationUid"] == developer && it["docId"] == "p1" })
    }

    @Test
    fun job15_editPullAndDeleteOwnPost() {
        // A one-byte file at images/m1.png is the post's picture; deleting the post must remove
        // it.
        val picture = File(FirebaseStorage.folder, "images/m1.png").also { it.parentFile!!.mkdirs(); it.writeBytes(byteArrayOf(1)) }
        post("m1", me, 1000L, imageUrl = Uri.fromFile(picture).toString())
        val activity = startMain()
        val f = ownProfile(activity)

        f.row(0).findViewById<ImageView>(R.id.detailviewitem_edit_imageview).performClick()
        // The hashtags are rebuilt from the new text, so the old #tag is gone and only #new
        // remains.
        dialogInput("#new text")
        val edited = doc("drawingdiaries", "m1").toObject(ContentDTO::class.java)!!
        assertEquals("#new text", edited.explain)
        assertEquals(setOf("#new"), edited.hashTags.keys)

        // The pull icon asks first. OK raises the sort time above the post's 1000 and shows the
        // success toast.
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_to_latest_imageview).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(doc("drawingdiaries", "m1").get("timestampforsort") as Long > 1000L)
        assertEquals(activity.getString(R.string.txt_success_pull_drawing), ShadowToast.getTextOfLatestToast())

        // Delete removes the document and the picture file, and empties the list.
        f.row(0).findViewById<ImageView>(R.id.detailviewitem_delete_imageview).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(doc("drawingdiaries", "m1").exists())
        assertFalse(picture.exists())
        assertEquals(0, f.v<RecyclerView>(R.id.account_recyclerview).adapter!!.itemCount)
    }

    // ---- rules ----

    @Test
    fun userIdMustBeUnusedAndNotBlank() {
        val activity = startMain()
        val f = ownProfile(activity)
        // "other" is already taken by the other user and "   " is blank. Both set the validation
        // error and change nothing.
        for (refused in listOf("other", "   ")) {
            f.v<Button>(R.id.account_btn_edit_userId).performClick()
            val editText = dialogInput(refused)
            assertEquals(activity.getString(R.string.validation_userId_false), editText.error?.toString())
        }
        // Neither user's stored id changed, and the screen still shows the old name.
        assertEquals("me", doc("userId", me).get("userId"))
        assertEquals("other", doc("userId", other).get("userId"))
        assertEquals("me", f.v<TextView>(R.id.account_tv_userId).text.toString())
    }

    @Test
    fun followAndBlockToggleBackWithCounts() {
        val activity = startMain()
        val f = openProfile(activity, other)
        val followButton = f.v<Button>(R.id.account_btn_follow_signout)
        val blockButton = f.v<Button>(R.id.account_btn_blocking)
        followButton.performClick(); idle()
        blockButton.performClick(); idle()
        assertEquals(activity.getString(R.string.follow_cancel), followButton.text.toString())
        assertEquals(activity.getString(R.string.txt_unblocking), blockButton.text.toString())
        // After following and blocking, me has one following and one blocking, and other has one
        // follower. FollowDTO equality compares every field, so no other field may change.
        assertEquals(FollowDTO(followingCount = 1, followings = hashMapOf(other to true),
            blockingCount = 1, blockings = hashMapOf(other to true)), follow(me))
        assertEquals(FollowDTO(followerCount = 1, followers = hashMapOf(me to true)), follow(other))
        // Exactly one follow alarm is sent.
        assertTrue(idleUntil { alarms(2).size == 1 })

        // Clicking both buttons again undoes the follow and the block.
        followButton.performClick(); idle()
        blockButton.performClick(); idle()
        assertEquals(activity.getString(R.string.follow), followButton.text.toString())
        assertEquals(activity.getString(R.string.txt_blocking), blockButton.text.toString())
        assertTrue(followButton.isEnabled && blockButton.isEnabled)
        // Both documents go back to default values, with counts at zero and maps empty.
        assertEquals(FollowDTO(), follow(me))
        assertEquals(FollowDTO(), follow(other))
        assertEquals("0", f.v<TextView>(R.id.account_tv_follower_count).text.toString())
        // Waits briefly so that a late alarm would have landed before the count below.
        Thread.sleep(300); idle()
        assertEquals(1, alarms(2).size) // unfollowing sends no alarm
    }

    @Test
    fun ownProfileHasEditControlsOtherProfileHasFollowMessageBlock() {
        post("m1", me, 1000L)
        post("p1", other, 1000L)
        val activity = startMain()
        val own = ownProfile(activity)
        assertEquals(activity.getString(R.string.signout), own.v<Button>(R.id.account_btn_follow_signout).text.toString())
        // Own profile: both edit buttons shown, message and block hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.account_btn_edit_userId, R.id.account_btn_edit_introduce, R.id.account_btn_message,
                R.id.account_btn_blocking).map { own.v<View>(it).visibility })
        // Own posts show their edit and delete icons.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.detailviewitem_edit_imageview,
            R.id.detailviewitem_delete_imageview).map { own.row(0).findViewById<View>(it).visibility })

        val o = openProfile(activity, other)
        assertEquals(activity.getString(R.string.follow), o.v<Button>(R.id.account_btn_follow_signout).text.toString())
        // Another user's profile shows the reverse: no edit buttons, but message and block are
        // shown.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.account_btn_edit_userId, R.id.account_btn_edit_introduce, R.id.account_btn_message,
                R.id.account_btn_blocking).map { o.v<View>(it).visibility })
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.detailviewitem_edit_imageview,
            R.id.detailviewitem_delete_imageview).map { o.row(0).findViewById<View>(it).visibility })
    }

    @Test
    fun otherProfileHidesReportedAndBlockedPostsOwnProfileShowsAll() {
        // A denyCount of 2 marks a post as reported. Own profile shows m1 anyway; other's profile
        // shows p1 but hides p2.
        post("m1", me, 1000L, denyCount = 2)
        post("p1", other, 1000L)
        post("p2", other, 2000L, denyCount = 2)
        val activity = startMain()
        assertEquals(1, ownProfile(activity).rowCount())
        val f = openProfile(activity, other)
        assertEquals(1, f.rowCount())
        // After blocking, a newly opened profile of other shows no posts.
        f.v<Button>(R.id.account_btn_blocking).performClick(); idle()
        assertEquals(0, openProfile(activity, other).rowCount())
    }

    /** Counts seen again after the app comes back to the front follow what changed meanwhile. */
    @Test
    fun countsFollowChangesMadeWhileAway() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val f = openProfile(main.get(), other)
        // Pause and stop the activity, then change the follower count to 4 while it is in the
        // background.
        main.pause().stop()
        db().collection("users").document(other).set(FollowDTO(followerCount = 4))
        idle()
        // Bringing the activity back must refresh the count shown to 4.
        main.restart().start().resume()
        idle()
        assertEquals("4", f.v<TextView>(R.id.account_tv_follower_count).text.toString())
    }

    /** Another user with no userId record (a deleted account) shows no name, and gets no record made up. */
    @Test
    fun otherProfileWithoutRecordShowsNoName() {
        // gone has an account but no userId record; signInAs makes me the current user again.
        val gone = signUp("gone@example.com")
        signInAs("me@example.com")
        val f = openProfile(startMain(), gone)
        assertEquals("", f.v<TextView>(R.id.account_tv_userId).text.toString())
        // Opening the profile must not create a record for gone.
        assertFalse(doc("userId", gone).exists())
    }

    /** Failed reads: the id check refuses the new id, the blockings and the next page leave the profile as it was. */
    @Test
    fun failedProfileReads() {
        post("m1", me, 1000L)
        val f = ownProfile(startMain())
        val offline = FirebaseFirestoreException("offline")
        val field = EditText(f.requireContext())
        // Each listener is called directly with a failed task. The id check must treat the failure
        // as a refusal and set the validation error on the field.
        UserIdQueryCompleteListener(UserIdSaveClickListener(f, field), "newname").onComplete(Tasks.forException(offline))
        assertEquals(f.getString(R.string.validation_userId_false), field.error.toString())
        FollowBlockingCompleteListener(f).onComplete(Tasks.forException(offline))
        // The failed blockings read and the failed next-page read leave the single row and the
        // stored userId as they were.
        MoreContentsListener(f.adapter!!).onComplete(Tasks.forException(offline))
        idle()
        assertEquals(1, f.rowCount())
        assertEquals("me", doc("userId", me).get("userId"))
    }
}
