/*
 * Opens CommentActivity with the extras a feed row's comment button passes and checks what it
 * writes: comment documents under the post, one alarm per comment for the post's owner, and a push
 * request to a MockWebServer whose URL replaces FcmPush.url. Setup creates the owner with a push
 * token and a post, then the reader, who stays signed in for every case. Picture comments go
 * through pickFromPictureMenu and a crop result the test supplies; the upload finishes off the
 * main thread, so its results are awaited with idleUntil.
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
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.failPictureUpload
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.pickFromPictureMenu
import com.obsatia.drawingdiary.pngFile
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.rows
import com.obsatia.drawingdiary.signInAs
import com.obsatia.drawingdiary.signUp
import com.obsatia.drawingdiary.user
import com.obsatia.drawingdiary.util.FcmPush
import com.yalantis.ucrop.UCrop
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** Job 7: comments on a post, with text or a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommentActivityTest {
    /**
     * A local HTTP server that records the push request so its body can be read.
     */
    private val server = MockWebServer()
    private lateinit var owner: String

    @Before fun setUp() {
        resetStandIns()
        server.start()
        FcmPush.url = server.url("/fcm/send").toString()
        owner = user("owner")
        // The owner's push token, which the push request's body must name.
        db().collection("pushtokens").document(owner).set(TokenDTO("owner-token", owner))
        db().collection("drawingdiaries").document("d1").set(ContentDTO(uid = owner, docId = "d1", explain = "봄"))
        // Created last, so the reader is the signed-in account while the owner owns d1.
        user("reader")
    }

    /**
     * Shut down after each case, so every case starts its own server.
     */
    @After fun tearDown() = server.shutdown()

    /** Opened as a feed row's comment button (DetailRecyclerViewAdapter.onLoadCommentActivity) opens it. */
    private fun openComments(): CommentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentActivity::class.java)
            .putExtra("destinationUid", owner).putExtra("destinationUserId", "owner")
            .putExtra("docId", "d1").putExtra("currentUserUserId", "reader")
        // also { idle() } lets the first answers of the screen's queries arrive before the
        // activity is returned.
        return Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Reads d1's comments once and waits on idle(); idleUntil calls it repeatedly to poll the
     * stored count.
     */
    private fun comments() = db().collection("drawingdiaries").document("d1").collection("comments")
        .get().also { idle() }.result!!.documents


    @Test
    fun commentsWithTextAndPictureInOrderAndTellsTheOwner() {
        val activity = openComments()
        val edit = activity.findViewById<EditText>(R.id.comment_edit_message)
        // The input starts with the owner's id as a mention and a space.
        assertEquals("@owner ", edit.text.toString())
        edit.setText("@owner 멋져요")
        activity.findViewById<Button>(R.id.comment_btn_send).performClick()
        idle()
        // The two comments and their alarms are put in order by timestamp below.
        Thread.sleep(2) // the picture comment gets a later timestamp

        // a picture: menu_camera's album item, the picked picture, then uCrop's answer
        val picture = pngFile(File(activity.cacheDir, "pick.png"), 20, 20, Color.RED)
        val crop = pickFromPictureMenu(activity, R.id.comment_image_btn, picture)
        // The crop request takes the picked file as its input.
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        // The crop answers with the same file, so the uploaded bytes can be compared with it.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)))
        assertTrue(idleUntil { comments().size == 2 })

        val rows = rows(activity.findViewById(R.id.comment_recyclerview))
        assertEquals(2, rows.size)
        // A row shows the commenter's id, ": " and the text.
        assertEquals("reader: @owner 멋져요", rows[0].findViewById<TextView>(R.id.commentviewitem_textview_comment).text.toString())
        val image = rows[1].findViewById<ImageView>(R.id.commentviewitem_imageview_comment)
        assertEquals(View.VISIBLE, image.visibility)
        val imageUrl = comments().map { it.toObject(ContentDTO.Comment::class.java)!! }.single { it.imageUrl != null }.imageUrl!!
        // The stored url is a file URI whose path holds the upload, and its byte count matches the
        // picked file's.
        assertEquals(picture.readBytes().size, File(Uri.parse(imageUrl).path!!).readBytes().size)
        image.performClick()
        val zoom = shadowOf(activity).nextStartedActivity
        assertEquals(ZoomImageActivity::class.java.name, zoom.component!!.className)
        // Tapping the picture opens the zoom screen on that one url.
        assertArrayEquals(arrayOf(imageUrl), zoom.getStringArrayExtra("arrImgUrl"))

        // Ordered by timestamp, so the text comment's alarm comes first.
        val alarms = db().collection("alarms").orderBy("timestamp").get().also { idle() }.result!!.documents
            .map { it.toObject(AlarmDTO::class.java)!! }
        assertEquals(listOf(owner, owner), alarms.map { it.destinationUid })
        // Kind 1 for both, one alarm per comment.
        assertEquals(listOf(1, 1), alarms.map { it.kind })
        assertTrue(alarms[0].message!!.startsWith("reader") && alarms[0].message!!.contains("멋져요"))
        // takeRequest waits up to ten seconds for the push request; null there would fail the !!.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("owner-token"))
    }

    @Test
    fun refusesEmptyComment() {
        val activity = openComments()
        val edit = activity.findViewById<EditText>(R.id.comment_edit_message)
        // An empty box and one holding only the prefilled mention both count as no content.
        for (text in listOf("", "@owner ")) {
            ShadowToast.reset()
            edit.setText(text)
            activity.findViewById<Button>(R.id.comment_btn_send).performClick()
            idle()
            assertEquals(activity.getString(R.string.action_fail_msg_no_content), ShadowToast.getTextOfLatestToast())
        }
        assertTrue(comments().isEmpty())
        // A refused comment writes no alarm either.
        assertTrue(db().collection("alarms").get().also { idle() }.result!!.isEmpty)
    }

    /** A picture whose upload fails leaves the comments on screen. */
    @Test
    fun failedPictureUploadShowsTheCommentsAgain() {
        val activity = openComments()
        failPictureUpload(activity, R.id.comment_image_btn, R.id.comment_recyclerview, R.id.progress_bar_from_comment)
    }

    /** A comment by a deleted account (no userId record) shows without a name. */
    @Test
    fun deletedCommenterShowsWithoutAName() {
        val gone = signUp("gone@example.com")
        // document() with no id gets a generated one; the commenter has an account but no userId
        // record.
        db().collection("drawingdiaries").document("d1").collection("comments").document().set(ContentDTO.Comment(gone, "안녕", null, 1L))
        // signUp left the commenter signed in, so the reader signs in again.
        signInAs("reader@example.com")
        val row = rows(openComments().findViewById(R.id.comment_recyclerview)).single()
        // With no id to show, the row text starts with the separator.
        assertEquals(": 안녕", row.findViewById<TextView>(R.id.commentviewitem_textview_comment).text.toString())
    }
}
