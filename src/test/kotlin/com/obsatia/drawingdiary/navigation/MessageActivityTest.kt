/*
 * Drives MessageActivity and ChatListActivity over rooms stored in the chat collection, each room
 * holding a message subcollection. setUp points FcmPush at a local MockWebServer and gives the
 * friend a push token, so a sent message can be checked both by its alarm document and by a push
 * request that carries that token; the server shuts down after each test. Rooms and messages are
 * written directly in the shape the app uses, and screens are opened with the extras their callers
 * pass. The tests cover text and picture sends, empty input, a failed upload, senders without a
 * userId record, rows rebound before a lookup returns, and the room list's order and filtering.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.failPictureUpload
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.pickFromPictureMenu
import com.obsatia.drawingdiary.pngFile
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.MessageDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.rows
import com.obsatia.drawingdiary.signInAs
import com.obsatia.drawingdiary.signUp
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import com.obsatia.drawingdiary.util.FcmPush
import com.yalantis.ucrop.UCrop
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Jobs 16 and 17: messages in a chat room, and the list of one's rooms. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageActivityTest {
    /**
     * JUnit creates a new test instance for each test, so each test starts and stops its own
     * server.
     */
    private val server = MockWebServer()
    private lateinit var friend: String
    private lateinit var me: String

    @Before fun setUp() {
        resetStandIns()
        server.start()
        // Every push from FcmPush now goes to this server, so takeRequest can read what would have
        // been sent.
        FcmPush.url = server.url("/fcm/send").toString()
        friend = user("friend")
        // Only the friend gets a token; the first test later looks for it in the push body.
        db().collection("pushtokens").document(friend).set(TokenDTO("friend-token", friend))
        me = user("me")
    }

    @After fun tearDown() = server.shutdown()

    /** A room as UserFragment's message button (OnLoadMessageActivityListener) creates it. */
    private fun room(docId: String, other: String, time: Long) = db().collection("chat").document(docId)
        .set(MessageDTO(creatorUid = me, users = hashMapOf(me to time, other to time), timestamp = time, docId = docId))

    private fun message(docId: String, uid: String, text: String, time: Long) = db().collection("chat").document(docId)
        .collection("message").document().set(MessageDTO.Comment(uid, text, null, time))

    /** Started as OpenMessageListener starts it. */
    private fun openRoom(otherUid: String, otherUserId: String, myUserId: String): MessageActivity {
        // The room id is always "room", and the viewer's uid comes from whoever is signed in at
        // this moment, so calling signInAs first switches sides.
        val intent = Intent(RuntimeEnvironment.getApplication(), MessageActivity::class.java)
            .putExtra("destinationUid", otherUid).putExtra("destinationUserId", otherUserId).putExtra("docId", "room")
            .putExtra("currentUserUid", FirebaseAuth.getInstance().currentUser!!.uid).putExtra("currentUserUserId", myUserId)
        return Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Waits for the read to finish so that the result is ready.
     */
    private fun messages() = db().collection("chat").document("room").collection("message")
        .get().also { idle() }.result!!.documents


    @Test
    fun sendsTextAndPictureMessagesAndTellsTheOtherUser() {
        room("room", friend, 100L)
        idle()
        val activity = openRoom(friend, "friend", "me")
        assertEquals("friend", activity.title)
        activity.findViewById<EditText>(R.id.message_edit_message).setText("안녕")
        activity.findViewById<Button>(R.id.message_btn_send).performClick()
        idle()
        Thread.sleep(2) // the picture gets a later timestamp

        val picture = pngFile(File(activity.cacheDir, "pick.png"), 20, 20, Color.RED)
        // pickFromPictureMenu returns the crop request; answering it with RESULT_OK and UCrop's
        // output URI plays the part of a finished crop, which starts the upload.
        val crop = pickFromPictureMenu(activity, R.id.message_image_btn, picture)
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)))
        // The upload finishes asynchronously, so the test polls until both messages are stored
        // instead of idling once.
        assertTrue(idleUntil { messages().size == 2 })

        // The first alarm matches the text message: it goes to the friend, comes from the viewer
        // and names the room, with kind 5 and a message made of the sender's id and the text.
        val alarm = db().collection("alarms").get().also { idle() }.result!!.documents.first().toObject(AlarmDTO::class.java)!!
        assertEquals(listOf(friend, me, "room"), listOf(alarm.destinationUid, alarm.uid, alarm.docId))
        assertEquals(5, alarm.kind)
        assertTrue(alarm.message!!.startsWith("me") && alarm.message!!.contains("안녕"))
        // Waits up to ten seconds for the push request and checks that it was addressed with the
        // friend's token.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("friend-token"))

        // the other side sees both, in order
        signInAs("friend@example.com")
        val other = openRoom(me, "me", "friend")
        val rows = rows(other.findViewById(R.id.message_recyclerview))
        assertEquals(2, rows.size)
        // Text rows read "sender: text", while the picture row shows its image view.
        assertEquals("me: 안녕", rows[0].findViewById<TextView>(R.id.messageviewitem_textview_message).text.toString())
        assertEquals(View.VISIBLE, rows[1].findViewById<ImageView>(R.id.messageviewitem_imageview_message).visibility)
    }

    @Test
    fun refusesEmptyMessage() {
        room("room", friend, 100L)
        idle()
        val activity = openRoom(friend, "friend", "me")
        activity.findViewById<EditText>(R.id.message_edit_message).setText("")
        activity.findViewById<Button>(R.id.message_btn_send).performClick()
        idle()
        // Blank text is refused before anything is stored: a toast appears, and no message or
        // alarm is written.
        assertEquals(activity.getString(R.string.action_fail_msg_no_content), ShadowToast.getTextOfLatestToast())
        assertTrue(messages().isEmpty())
        assertTrue(db().collection("alarms").get().also { idle() }.result!!.isEmpty)
    }

    /** A picture whose upload fails leaves the messages on screen. */
    @Test
    fun failedPictureUploadShowsTheRoomAgain() {
        room("room", friend, 100L)
        idle()
        val activity = openRoom(friend, "friend", "me")
        failPictureUpload(activity, R.id.message_image_btn, R.id.message_recyclerview, R.id.progress_bar_from_message)
    }

    /** A message by a deleted account (no userId record) shows without a name. */
    @Test
    fun deletedSenderShowsWithoutAName() {
        val gone = signUp("gone@example.com")
        // openRoom takes the viewer's uid from the signed-in user, so the viewer signs in again
        // after the other account is made.
        signInAs("me@example.com")
        room("room", gone, 100L)
        message("room", gone, "안녕", 101L)
        idle()
        // The destinationUserId is empty because the deleted account has no userId to pass.
        val row = rows(openRoom(gone, "", "me").findViewById(R.id.message_recyclerview)).single()
        // With no userId found, the name part is empty and only the separator remains.
        assertEquals(": 안녕", row.findViewById<TextView>(R.id.messageviewitem_textview_message).text.toString())
    }

    /** A sender's id that arrives after the row was rebound to another message leaves that message alone. */
    @Test
    fun lateSenderIdLeavesARecycledRowAlone() {
        room("room", friend, 100L)
        // Thirty messages one tick apart, the first fifteen from the friend and the rest from the
        // viewer, so position i holds "m" followed by i.
        for (i in 0 until 30) message("room", if (i < 15) friend else me, "m$i", 100L + i)
        idle()
        val rv = openRoom(friend, "friend", "me").findViewById<RecyclerView>(R.id.message_recyclerview)
        rv.setItemViewCacheSize(0) // every row that leaves the screen is rebound, as in a long fling
        // A fixed 1080 by 400 box keeps only a few rows on screen, so each scroll makes the
        // adapter rebind the same views.
        fun layOut() {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 400)
        }
        layOut(); idle() // the newest rows, mine: my id is now known
        rv.scrollToPosition(0); layOut() // friend's rows ask for friend's id
        rv.scrollToPosition(15); layOut()
        rv.scrollToPosition(29); layOut() // friend's first views show my rows now
        // The friend's id lookups, started for rows that have since been rebound, complete here
        // and must not overwrite the viewer's rows.
        idle()
        val shown = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertTrue(shown.isNotEmpty())
        // Every visible row must show the viewer's id with its own message, which shows that no
        // late result wrote into it.
        for (row in shown) assertEquals("me: m" + rv.getChildAdapterPosition(row), row.findViewById<TextView>(R.id.messageviewitem_textview_message).text.toString())
    }

    @Test
    fun listsRoomsNewestFirstAndOpensOne() {
        val amy = user("amy")
        val bob = user("bob")
        signInAs("me@example.com")
        room("old", amy, 100L)
        message("old", amy, "옛날 이야기", 101L)
        room("new", bob, 200L)
        message("new", me, "첫 인사", 201L)
        message("new", bob, "반가워", 202L)
        // A room the viewer is not in, and newer than every other room; it must not appear in the
        // list.
        db().collection("chat").document("others").set(MessageDTO(users = hashMapOf(amy to 5L, bob to 5L), timestamp = 300L, docId = "others"))
        idle()

        // MainActivity's menu item opens the list
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.action_chat_list)
        // The menu starts ChatListActivity for a result, and reusing its intent gives the list the
        // main screen's extras.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val list = Robolectric.buildActivity(ChatListActivity::class.java, request).setup().get()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.chat_recyclerview)
        assertEquals(View.VISIBLE, rv.visibility)
        val rows = rows(rv)
        // The newer room comes first, and each row shows the other member's id with the room's
        // latest message, not its first.
        assertEquals(listOf("bob" to "반가워", "amy" to "옛날 이야기"), rows.map {
            it.findViewById<TextView>(R.id.commentviewitem_textview_profile).text.toString() to
                it.findViewById<TextView>(R.id.commentviewitem_textview_chat).text.toString()
        })

        // rows[1] is the older room, and tapping its text opens that room.
        rows[1].findViewById<TextView>(R.id.commentviewitem_textview_chat).performClick()
        idle()
        val open = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(MessageActivity::class.java.name, open.component!!.className)
        // The opened room receives the other member's uid and id, the room's document id and the
        // viewer's id.
        assertEquals(listOf(amy, "amy", "old", "me"), listOf("destinationUid", "destinationUserId", "docId", "currentUserUserId").map { open.getStringExtra(it) })
    }

    @Test
    fun leavesOutRoomsWithoutMessagesAndNamesTheOthers() {
        val amy = user("amy")
        val cat = user("cat")
        signInAs("me@example.com")
        room("new", friend, 300L)
        message("new", friend, "반가워", 301L)
        room("opened", cat, 200L) // opened from cat's profile, nothing written
        room("old", amy, 100L)
        message("old", amy, "옛날 이야기", 101L)
        val gone = signUp("gone@example.com") // a deleted account: no userId record
        signInAs("me@example.com")
        room("older", gone, 50L)
        message("older", gone, "안녕", 51L)
        idle()

        // The list is built with currentUserUid as its only extra.
        val list = Robolectric.buildActivity(ChatListActivity::class.java, Intent().putExtra("currentUserUid", me)).setup().get()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.chat_recyclerview)
        assertEquals(View.VISIBLE, rv.visibility)
        // The room with no messages is left out, the rooms stay newest first, and the account
        // without a userId record keeps its row with an empty name.
        assertEquals(listOf("friend", "amy", ""), rows(rv).map { it.findViewById<TextView>(R.id.commentviewitem_textview_profile).text.toString() })
    }
}
