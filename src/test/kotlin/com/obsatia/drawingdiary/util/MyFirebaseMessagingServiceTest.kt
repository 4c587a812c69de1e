/*
 * Drives MyFirebaseMessagingService under Robolectric. The receive helper builds a RemoteMessage
 * bundle with a notification title and body plus the given data pairs and hands it to a newly
 * created service. It then reads back the single posted notification and the Intent its content
 * PendingIntent wraps. The open helper starts MainActivity with that Intent so tests can check
 * which screen or post it lands on. The tests cover a push naming a post, two pushes in a row, and
 * a push without a docId.
 */
package com.obsatia.drawingdiary.util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.AlarmFragment
import com.obsatia.drawingdiary.navigation.HomeFragment
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Before fun setUp() = resetStandIns()

    /** Hands a push (notification + data) to the service and returns the intent its notification opens. */
    private fun receive(vararg data: Pair<String, String>): Intent {
        val bundle = Bundle()
        // gcm.n.e set to "1" marks the bundle as carrying a notification, so RemoteMessage reads
        // the gcm.notification.* keys below as its notification part.
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.notification.title", "알림 메세지입니다.")
        bundle.putString("gcm.notification.body", "lee liked")
        // Data pairs go in as plain strings, so kind travels as "0" or "1", while the opened
        // Intent is read back with getIntExtra.
        for ((k, v) in data) bundle.putString(k, v)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails on zero or on several notifications. When receive runs twice in a row,
        // the second call passes only if the new notification replaced the first.
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("lee liked", shadowOf(shown).contentText)
        // savedIntent is the Intent the PendingIntent was built from, which is what tapping the
        // notification would launch.
        return shadowOf(shown.contentIntent).savedIntent
    }

    private fun open(intent: Intent): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return main
    }

    /** Job 25: an incoming push is shown, and its notification opens MainActivity on the post it names. */
    @Test
    fun pushShownAndOpensPost() {
        val uid = user("kim")
        db().collection("drawingdiaries").document("D1")
            .set(ContentDTO(explain = "first", imageUrl = "file:///none.png", uid = uid, timestamp = 1L, timestampforsort = 1L, docId = "D1"))
        val intent = receive("docId" to "D1", "kind" to "0")
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("D1", intent.getStringExtra("docId"))
        assertEquals(0, intent.getIntExtra("kind", -1))

        val main = open(intent)
        val list = (main.supportFragmentManager.findFragmentById(R.id.main_content) as HomeFragment).drawingListFragmentForAds
        // Opened on that Intent, the home list holds exactly the post D1.
        assertEquals(listOf("D1"), list.contentDTOs.map { it.docId })
    }

    /** Job 25 rule: the one notification shown opens what the latest push names, not an earlier push. */
    @Test
    fun latestPushDecidesWhatTheNotificationOpens() {
        receive("docId" to "A", "kind" to "0")
        // Its single() check has already shown that only one notification remains after both
        // pushes.
        val intent = receive("docId" to "B", "kind" to "1")
        assertEquals("B", intent.getStringExtra("docId"))
        assertEquals(1, intent.getIntExtra("kind", -1))
    }

    /** Job 25 rule: a push without a docId falls back to kind 5 (a message), which opens the alarms. */
    @Test
    fun pushWithoutDocIdOpensAlarms() {
        user("kim")
        val intent = receive("kind" to "1")
        // The data said kind 1, yet the Intent holds 5 because docId is missing. The -1 default
        // would only show up if there were no kind extra at all.
        assertEquals(5, intent.getIntExtra("kind", -1))
        assertNull(intent.getStringExtra("docId"))
        // With kind 5, MainActivity puts AlarmFragment into main_content instead of the home feed.
        assertTrue(open(intent).supportFragmentManager.findFragmentById(R.id.main_content) is AlarmFragment)
    }
}
