/*
 * Seeds Firestore with alarms for one user and opens MainActivity's alarms tab to check the rows'
 * text, their order and where each tap leads. Rows are read only after rows() lays the recycler
 * out, and each tap is followed by idle() so the started activity or added fragment is recorded
 * before the asserts. A second case leaves the tab before its queries answer and checks that the
 * home tab ends up shown.
 */
package com.obsatia.drawingdiary.navigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.rows
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmFragmentTest {
    @Before fun setUp() = resetStandIns()


    /** Job 18: newest first, sender's id + text of the kind; taps open the message room, the profile, the post. */
    @Test
    fun alarmsShowAndOpenWhatTheyPointTo() {
        // Both accounts are signed up in turn; user() leaves the last one, me, signed in.
        val sender = user("painter")
        val me = user("me")
        // The post the like alarm points to, so opening that alarm finds a document.
        db().collection("drawingdiaries").document("d1").set(ContentDTO(uid = me, docId = "d1", explain = "x", timestamp = 1L, timestampforsort = 1L, imageUrl = "file:///none.png"))
        db().collection("alarms").document("a1").set(AlarmDTO(destinationUid = me, uid = sender, kind = 0, timestamp = 10L, docId = "d1"))
        db().collection("alarms").document("a2").set(AlarmDTO(destinationUid = me, uid = sender, kind = 5, timestamp = 30L, docId = "c1"))
        db().collection("alarms").document("a3").set(AlarmDTO(destinationUid = me, uid = sender, kind = 2, timestamp = 20L))
        // Addressed to sender, so it must not appear in me's list even though it is the newest.
        db().collection("alarms").document("a4").set(AlarmDTO(destinationUid = sender, uid = me, kind = 2, timestamp = 40L))
        idle()
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_favorite_alarm
        idle()
        val alarm = main.supportFragmentManager.findFragmentById(R.id.main_content) as AlarmFragment
        val rows = rows(alarm.requireView().findViewById(R.id.alarmframgent_recyclerview))
        val texts = rows.map { it.findViewById<TextView>(R.id.commentviewitem_textview_comment) }
        // Newest first: a2 (timestamp 30, kind 5), a3 (20, kind 2), a1 (10, kind 0); the kind
        // picks the string shown after the sender's id.
        assertEquals(listOf(
            "painter" + main.getString(R.string.alarm_message),
            "painter" + main.getString(R.string.alarm_follow),
            "painter" + main.getString(R.string.alarm_favorite)), texts.map { it.text.toString() })

        // The message row starts MessageActivity with the sender's uid and id and the alarm's
        // docId, c1.
        texts[0].performClick(); idle()
        val room = shadowOf(main).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, room.component!!.className)
        assertEquals(sender, room.getStringExtra("destinationUid"))
        assertEquals("painter", room.getStringExtra("destinationUserId"))
        assertEquals("c1", room.getStringExtra("docId"))

        // The profile picture of the follow row adds a UserFragment for the sender; single() also
        // fails if more than one was added.
        rows[1].findViewById<ImageView>(R.id.commentviewitem_imageview_profile).performClick(); idle()
        assertEquals(sender, main.supportFragmentManager.fragments.filterIsInstance<UserFragment>().single().requireArguments().getString("destinationUid"))

        // The like row's text opens d1 as a DrawingListFragment; last() takes the most recently
        // added one.
        texts[2].performClick(); idle()
        val post = main.supportFragmentManager.fragments.filterIsInstance<DrawingListFragment>().last()
        assertEquals("d1", post.contentDTOs.first().docId)
    }

    /** Leaving the alarms before they and the ad slot answer. */
    @Test
    fun leavingBeforeTheAlarmsLoad() {
        val me = user("me")
        db().collection("alarms").document("a1").set(AlarmDTO(destinationUid = me, uid = me, kind = 2, timestamp = 10L))
        idle()
        val main = startMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        // executePendingTransactions commits each tab switch at once, before idle() lets the alarm
        // query answer, so its results arrive after the alarms tab was left.
        nav.selectedItemId = R.id.action_favorite_alarm
        main.supportFragmentManager.executePendingTransactions()
        nav.selectedItemId = R.id.action_home
        main.supportFragmentManager.executePendingTransactions()
        // Only now do the queued callbacks run, against a fragment already replaced.
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is HomeFragment)
    }
}
