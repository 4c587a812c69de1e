package com.obsatia.drawingdiary.util

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.navigation.HomeFragment
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcmPushTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, port and request
     * count.
     */
    private val server = MockWebServer()

    @Before fun setUp() {
        resetStandIns()
        server.start()
        // FcmPush.url is shared state, so each setUp rewrites it before any send, and every
        // request made in the test lands on this server.
        FcmPush.url = server.url("/fcm/send").toString()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Stores TokenDTO("token-<uid>", uid) under pushtokens/<uid>. A push meant for uid "B" must
     * therefore carry "to": "token-B".
     */
    private fun token(uid: String) = db().collection("pushtokens").document(uid).set(TokenDTO("token-$uid", uid)).also { idle() }

    /**
     * takeRequest blocks until a request arrives, so callers first wait on requestCount.
     */
    private fun received() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    /** Job 25: a like on the home feed sends the post owner's push, with its kind and docId. */
    @Test
    fun likePushReachesReceiver() {
        val owner = user("lee")
        token(owner)
        db().collection("drawingdiaries").document("D1")
            .set(ContentDTO(explain = "first", imageUrl = "file:///none.png", uid = owner, timestamp = 1L, timestampforsort = 1L, docId = "D1"))
        user("kim")
        val main = startMain()
        val rv = (main.supportFragmentManager.findFragmentById(R.id.main_content) as HomeFragment)
            .drawingListFragmentForAds.requireView().findViewById<RecyclerView>(R.id.drawinglist_recyclerview)
        // Measuring and laying out the list at 1080x1920 makes the RecyclerView create its item
        // views. Without this, getChildAt(0) has no row to click.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        rv.getChildAt(0).findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).performClick()

        // idleUntil returns whether its condition came true, so the test fails here if the like
        // never reaches the server.
        assertTrue(idleUntil { server.requestCount == 1 })
        val push = received()
        assertEquals("token-$owner", push["to"].asString)
        // Kind 0 is the like kind, and docId names the post that was liked.
        assertEquals(0, push["data"].asJsonObject["kind"].asInt)
        assertEquals("D1", push["data"].asJsonObject["docId"].asString)
    }

    /** Job 25 rules: no token, or that alarm kind (or every alarm) turned off, sends no push. */
    @Test
    fun noPushWithoutTokenOrWhenTurnedOff() {
        // B has only follow alarms off, and C has every alarm off (boolAlarm false). N below has
        // no token at all.
        db().collection("userId").document("B").set(UserIdDTO(userId = "b", boolAlarmTypes = hashMapOf("follow" to false)))
        db().collection("userId").document("C").set(UserIdDTO(userId = "c", boolAlarm = false))
        token("B"); token("C")
        FcmPush().sendMessage(AlarmDTO(destinationUid = "B", uid = "A", kind = 2, message = "follow"), "t")
        FcmPush().sendMessage(AlarmDTO(destinationUid = "C", uid = "A", kind = 1, message = "comment", docId = "D1"), "t")
        FcmPush().sendMessage(AlarmDTO(destinationUid = "N", uid = "A", kind = 0, message = "no token", docId = "D1"), "t")
        // the one alarm left on: B's likes
        FcmPush().sendMessage(AlarmDTO(destinationUid = "B", uid = "A", kind = 0, message = "like", docId = "D1"), "t")

        // This waits only for the first request. The count check at the end then requires that the
        // three blocked sends produced nothing.
        assertTrue(idleUntil { server.requestCount >= 1 })
        val push = received()
        assertEquals("token-B", push["to"].asString)
        // The alarm message becomes the notification body, which tells the like push apart from
        // the blocked ones.
        assertEquals("like", push["notification"].asJsonObject["body"].asString)
        assertEquals(1, server.requestCount)
    }
}
