/*
 * Tests the post screen inside MainActivity under Robolectric. Each test opens the screen from the
 * bottom navigation's add item, or adds it with an imgUrl argument. It then feeds picker, camera,
 * crop and drawing results back through the activity's shadow, presses upload, and reads what was
 * written to the drawingdiaries and alarms collections. A MockWebServer is started before each
 * test and shut down after it, and FcmPush.url points at it, so the push request can be read back.
 * The helpers depend on order: openPost comes before pickFromAlbum, and answerCrop's default needs
 * a uCrop request already started, because started() uses up the queue of started activities until
 * it finds a match.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.idleUntil
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.pngFile
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import com.obsatia.drawingdiary.util.BSDPhoto
import com.obsatia.drawingdiary.util.BSDSubscribe
import com.obsatia.drawingdiary.util.DrawingFromChillibitsActivity
import com.obsatia.drawingdiary.util.FcmPush
import com.yalantis.ucrop.UCrop
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Jobs 8 and 9: posting a drawing from the bottom navigation's add button, and colouring one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostDrawingFragmentTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private val server = MockWebServer()

    @Before fun setUp() {
        // Runs first, before the push URL is set and before the test writes any users or
        // documents.
        resetStandIns()
        server.start()
        // Without this the push would not reach the local server, and takeRequest in
        // postsPicturesWithTagsAndTellsFollowers would return null, which fails at its !!.
        FcmPush.url = server.url("/fcm/send").toString()
    }

    /**
     * Shuts the server down after every test, whether the test passed or failed.
     */
    @After fun tearDown() = server.shutdown()

    /**
     * Writes a 40 by 40 PNG filled with color into the app's cache folder and returns a file Uri.
     * Giving each picture its own colour lets later checks read pixel (0, 0) and tell which
     * picture was stored where.
     */
    private fun picture(name: String, color: Int): Uri =
        Uri.fromFile(pngFile(File(RuntimeEnvironment.getApplication().cacheDir, name), 40, 40, color))

    private fun openPost(main: MainActivity): PostDrawingFragment {
        // Selecting the add item puts PostDrawingFragment into main_content. idle() runs that
        // transaction first; without it the lookup below would still find the earlier fragment and
        // the cast would fail.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_add_photo
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.main_content) as PostDrawingFragment
    }

    /** The started activity (for result) whose intent matches [which], skipping any others. */
    private fun started(main: Activity, which: (Intent) -> Boolean): Intent {
        // Each call removes one entry from the shadow's queue, so requests that do not match are
        // thrown away for good. When the queue runs out the test fails with "not started".
        while (true) {
            val next = shadowOf(main).nextStartedActivityForResult ?: throw AssertionError("not started")
            if (which(next.intent)) return next.intent
        }
    }

    /** uCrop's answer, a green picture, to [crop] (by default the crop the screen started); returns that picture. */
    private fun answerCrop(main: Activity, crop: Intent = started(main) { it.component?.className == "com.yalantis.ucrop.UCropActivity" }): Uri {
        // The crop result is green, unlike the red and blue inputs, so callers can tell that the
        // crop output replaced the picture that went in.
        val cropped = picture("cropped.png", Color.GREEN)
        // A RESULT_OK answer carrying EXTRA_OUTPUT_URI is what the screen reads as a finished
        // crop; idle() then lets it update arrImageUri.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        idle()
        return cropped
    }

    /** The picture button, BSDPhoto's album choice, and the picker's answer as the app receives it. */
    private fun pickFromAlbum(main: MainActivity, post: PostDrawingFragment, pictures: List<Uri>) {
        // Tapping the picture opens a BSDPhoto bottom sheet; idle() lets the sheet show before it
        // is looked up.
        post.requireView().findViewById<ImageView>(R.id.addphoto_image).performClick()
        idle()
        // single() fails the test if more than one BSDPhoto sheet is in the fragment list at this
        // point.
        main.supportFragmentManager.fragments.filterIsInstance<BSDPhoto>().single()
            .requireView().findViewById<Button>(R.id.btn_bsd_album).performClick()
        idle()
        // The album button starts an ACTION_GET_CONTENT request for a result; answering that same
        // intent sends the result back to the screen that asked for it.
        val picker = started(main) { it.action == Intent.ACTION_GET_CONTENT }
        // The first Uri starts the ClipData and the rest are added as items, the way a
        // multi-select picker returns them. An empty list would fail at pictures[0].
        val clip = ClipData.newRawUri("", pictures[0])
        pictures.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
    }

    /**
     * idle() lets the get task finish so that result is set; !! fails the test if it is still
     * null.
     */
    private fun posts() = db().collection("drawingdiaries").get().also { idle() }.result!!.documents

    @Test
    fun postsPicturesWithTagsAndTellsFollowers() {
        // user() returns the uid of the new user, and that uid is expected in the post and in the
        // alarms.
        val me = user("painter")
        // The user has two followers, but only fan has a push token. So two alarms are expected,
        // and one push body that contains fan-token.
        db().collection("users").document(me).set(FollowDTO(followerCount = 2, followers = hashMapOf("fan" to true, "fan2" to true)))
        db().collection("pushtokens").document("fan").set(TokenDTO("fan-token", "fan"))
        val main = startMain()
        val post = openPost(main)
        pickFromAlbum(main, post, listOf(picture("a.png", Color.RED), picture("b.png", Color.BLUE)))
        // The explanation holds two hashtags, which must become the keys of hashTags.
        post.requireView().findViewById<EditText>(R.id.addphoto_edit_explain).setText("봄 풍경 #봄 #수채화")
        post.requireView().findViewById<Switch>(R.id.sw_is_downloadable).isChecked = true
        post.requireView().findViewById<Button>(R.id.btn_upload_drawing).performClick()

        // Upload runs in the background; idleUntil keeps idling until the post screen has left
        // main_content, which is where a successful upload ends.
        assertTrue(idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_content) !is PostDrawingFragment })
        val saved = posts().single()
        val content = saved.toObject(ContentDTO::class.java)!!
        // docId must equal the id of the Firestore document the post was stored under.
        assertEquals(saved.id, content.docId)
        assertEquals(me, content.uid)
        assertEquals("봄 풍경 #봄 #수채화", content.explain)
        assertEquals(setOf("#봄", "#수채화"), content.hashTags.keys)
        assertEquals(2, content.imageUrls.size)
        // the first picked picture is the cover; both are stored files with the picked pictures' colours
        val colours = content.imageUrls.entries.sortedBy { it.value }
            .map { BitmapFactory.decodeFile(Uri.parse(it.key).path).getPixel(0, 0) }
        assertEquals(listOf(Color.RED, Color.BLUE), colours)
        // The cover imageUrl must be the url with the smallest order number, which is the first
        // picture picked.
        assertEquals(content.imageUrls.entries.minByOrNull { it.value }!!.key, content.imageUrl)
        // randIdx is expected in the range 0 to 99999.
        assertTrue(content.randIdx in 0 until 100000)
        assertNotNull(content.timestamp)
        // A new post's sort time starts equal to its timestamp; the profile tests show a like or a
        // pull raising it later.
        assertEquals(content.timestamp, content.timestampforsort)
        assertEquals(1, content.intContinuedCount)
        assertEquals(true, content.isDownloadAble)

        val alarms = db().collection("alarms").get().also { idle() }.result!!.documents.map { it.toObject(AlarmDTO::class.java)!! }
        // One alarm for each follower. The expected AlarmDTO copies its timestamp from the stored
        // alarm, since that value cannot be predicted; kind 3 and the new post's id are fixed.
        assertEquals(setOf("fan", "fan2"), alarms.map { it.destinationUid }.toSet())
        alarms.forEach { assertEquals(AlarmDTO(it.destinationUid, me, 3, "painter님이 새 그림을 올렸습니다.", it.timestamp, saved.id), it) }
        // takeRequest waits up to 10 seconds for the push call; !! fails the test if none arrived.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("fan-token"))
    }

    /** A camera photo taken after an album pick replaces the picks, and its crop is what is posted. */
    @Test
    fun cameraPhotoReplacesEarlierPicks() {
        user("painter")
        val main = startMain()
        val post = openPost(main)
        pickFromAlbum(main, post, listOf(picture("a.png", Color.RED), picture("b.png", Color.BLUE)))
        // Registers an app for ACTION_IMAGE_CAPTURE so the camera intent resolves under
        // Robolectric before the camera button is pressed.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Camera" } })
        post.requireView().findViewById<ImageView>(R.id.addphoto_image).performClick()
        idle()
        // last() takes the newest sheet, because the sheet opened for the earlier album pick may
        // still be in the fragment list.
        main.supportFragmentManager.fragments.filterIsInstance<BSDPhoto>().last()
            .requireView().findViewById<Button>(R.id.btn_bsd_camera).performClick()
        idle()
        // The camera answers RESULT_OK with no data intent. The screen must then start a uCrop
        // request, which answerCrop finds and answers.
        shadowOf(main).receiveResult(started(main) { it.action == MediaStore.ACTION_IMAGE_CAPTURE }, Activity.RESULT_OK, null)
        idle()
        // arrImageUri holds only the cropped camera picture, so both album picks have been
        // dropped.
        assertEquals(listOf(answerCrop(main)), post.arrImageUri)
    }

    @Test
    fun coloursAnotherUsersDrawing() {
        user("colourist")
        val main = startMain()
        val base = picture("base.png", Color.RED)
        // as the feed's edit icon (ColoringClickListener) opens it
        val post = PostDrawingFragment().apply { arguments = Bundle().apply { putString("imgUrl", base.toString()) } }
        // Adding the fragment with imgUrl set is enough to make it start the drawing activity on
        // its own, with no tap.
        main.supportFragmentManager.beginTransaction().add(R.id.main_content, post).addToBackStack(null).commit()
        idle()
        val request = started(main) { it.component?.className == DrawingFromChillibitsActivity::class.java.name }
        // The drawing activity gets the same imgUrl the screen was given.
        assertEquals(base.toString(), request.getStringExtra("imgUrl"))

        // The drawing activity is built from the screen's own request intent, so it loads the red
        // base picture named in imgUrl.
        val drawing = Robolectric.buildActivity(DrawingFromChillibitsActivity::class.java, request).setup().get()
        idle()
        val canvas = drawing.findViewById<android.view.View>(R.id.drawing_canvas)
        // DOWN, MOVE and UP at times 0, 1 and 2, all at mid height, draw one horizontal stroke
        // across the full width of the canvas.
        val y = canvas.height / 2f
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, canvas.width.toFloat(), y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, canvas.width.toFloat(), y, 0))
        drawing.findViewById<Button>(R.id.btn_save_drawing).performClick()
        // Saving finishes the drawing activity with RESULT_OK and a result intent that carries
        // DrawingPath.
        assertTrue(drawing.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).resultCode)
        val result = shadowOf(drawing).resultIntent
        // the saved drawing is the red picture with the black stroke across it
        val png = BitmapFactory.decodeFile(Uri.parse(result.getStringExtra("DrawingPath")).path)
        // 20 pixels below the stroke the base red remains, and on the stroke's row the pixel is
        // black. This relies on the saved PNG having the canvas's own height, so that row y of the
        // canvas is row y of the file.
        assertEquals(Color.RED, png.getPixel(png.width / 2, png.height / 2 + 20))
        assertEquals(Color.BLACK, png.getPixel(png.width / 2, y.toInt()))

        // Handing the drawing's own result intent back to the request it answers is how the screen
        // receives DrawingPath.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        idle()
        // the drawing becomes the picture to post, cropped first
        assertEquals(listOf(Uri.parse(result.getStringExtra("DrawingPath"))), post.arrImageUri)
        val crop = started(main) { it.component?.className == "com.yalantis.ucrop.UCropActivity" }
        // The crop's input must be the drawing itself; the crop's output then replaces it in
        // arrImageUri.
        assertEquals(post.arrImageUri[0], crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        assertEquals(listOf(answerCrop(main, crop)), post.arrImageUri)
    }

    @Test
    fun refusesBlankExplanationAndMoreThanSevenPictures() {
        user("painter")
        val main = startMain()
        val post = openPost(main)
        // Eight pictures is one more than the limit of seven. The screen shows the count error and
        // keeps none of them.
        pickFromAlbum(main, post, (1..8).map { picture("p$it.png", Color.RED) })
        assertEquals(main.getString(R.string.txt_limited_figure_count_error), ShadowToast.getTextOfLatestToast())
        assertTrue(post.arrImageUri.isEmpty())

        // Seven pictures is the most accepted. The files p1 to p7 are written again with the same
        // names.
        pickFromAlbum(main, post, (1..7).map { picture("p$it.png", Color.RED) })
        assertEquals(7, post.arrImageUri.size)
        // An explanation of only spaces counts as blank, so the upload must be refused.
        post.requireView().findViewById<EditText>(R.id.addphoto_edit_explain).setText("  ")
        post.requireView().findViewById<Button>(R.id.btn_upload_drawing).performClick()
        // The refusal arrives as a toast, so idleUntil waits for that text to appear.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.upload_fail_no_photo) })
        // One more idle lets any write that was wrongly started land before the posts are counted.
        idle()
        assertTrue(posts().isEmpty())
    }

    /** After a refused post the post screen is reloaded in its place: the next good post returns to the feed. */
    @Test
    fun goodPostAfterARefusalReturnsToTheFeed() {
        user("painter")
        val main = startMain()
        val refused = openPost(main)
        pickFromAlbum(main, refused, listOf(picture("a.png", Color.RED)))
        // No explanation has been set, so this upload is refused.
        refused.requireView().findViewById<Button>(R.id.btn_upload_drawing).performClick()
        // After the refusal main_content holds a new PostDrawingFragment, a different instance
        // from the refused one, and not the feed.
        assertTrue(idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_content).let { it is PostDrawingFragment && it !== refused } })
        // Later steps must act on the new screen, because the refused instance is no longer shown.
        val post = main.supportFragmentManager.findFragmentById(R.id.main_content) as PostDrawingFragment
        pickFromAlbum(main, post, listOf(picture("a.png", Color.RED)))
        post.requireView().findViewById<EditText>(R.id.addphoto_edit_explain).setText("숲속 고양이 #고양이")
        post.requireView().findViewById<Button>(R.id.btn_upload_drawing).performClick()
        assertTrue(idleUntil { posts().isNotEmpty() && main.supportFragmentManager.findFragmentById(R.id.main_content) !is PostDrawingFragment })
        // A good post from the reloaded screen ends on HomeFragment, the same as a first-time
        // post.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is HomeFragment)
    }

    @Test
    fun editableForcesDownloadableAndWatermarkAsksNonSubscribersToSubscribe() {
        user("painter")
        val main = startMain()
        val post = openPost(main)
        val downloadable = post.requireView().findViewById<Switch>(R.id.sw_is_downloadable)
        // Turning editable on also turns downloadable on.
        post.requireView().findViewById<Switch>(R.id.sw_is_editable).isChecked = true
        assertTrue(downloadable.isChecked)
        // While editable is on, unchecking downloadable does not hold: it switches back to
        // checked.
        downloadable.isChecked = false
        assertTrue(downloadable.isChecked)
        // contentDTO carries both flags, so the upload would store them.
        assertEquals(true, post.contentDTO.isDownloadAble)
        assertEquals(true, post.contentDTO.isEditable)

        // Turning watermark on opens a BSDSubscribe sheet; idle() lets it show.
        post.requireView().findViewById<Switch>(R.id.sw_is_watermark).isChecked = true
        idle()
        val subscribe = main.supportFragmentManager.fragments.filterIsInstance<BSDSubscribe>().single()
        subscribe.requireView().findViewById<Button>(R.id.btn_bsd_subscribe).performClick()
        idle()
        // the billing stand-in sells nothing: still no subscriber, and no watermark on the post
        assertFalse(main.isSubscribe)
        assertFalse(main.getSharedPreferences(main.PREFS_NAME, 0).getBoolean("isSubscribe", false))
        assertEquals(false, post.contentDTO.isWatermark)
    }
}
