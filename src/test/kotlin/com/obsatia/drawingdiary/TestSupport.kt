/*
 * Shared setup for the tests, used in one order: resetStandIns first, then accounts from user or
 * signUp, each leaving the newest account signed in, then screens from startMain or buildActivity.
 * Every helper that sets off asynchronous work runs the main looper afterwards, so callbacks
 * posted there have run before it returns; work on other threads needs idleUntil. The picture
 * helpers walk the album-pick and crop flow through the shadow activity's recorded intents and
 * results the tests supply.
 */
package com.obsatia.drawingdiary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.util.FcmPush
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Shared steps of the tests: empty stand-ins, accounts, records, the started app. */

fun resetStandIns() {
    FirebaseAuth.resetForTests()
    FirebaseFirestore.resetForTests()
    FirebaseStorage.resetForTests()
    // The purchases list is shared, so without clearing it a subscription seeded by one test would
    // reach the next.
    BillingClient.testPurchases.clear()
    // A test that points url at its own server, as CommentActivityTest does, has it cleared here
    // before the next test.
    FcmPush.url = null
    FcmPush.serverKey = null
}

/**
 * Runs every task already due on the main looper; work on other threads is not waited for.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that finishes on other threads (uploads, HTTP). */
fun idleUntil(done: () -> Boolean): Boolean {
    // Ten-second ceiling, polled every 20 ms, so about 500 rounds; on timeout it returns false
    // instead of throwing, and callers assert on the result.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun db(): FirebaseFirestore = FirebaseFirestore.getInstance()

/** Creates an account, leaves it signed in and returns its uid. */
fun signUp(email: String, password: String = "secret1"): String {
    // The task's outcome is not checked; currentUser!! below fails the test if sign-up did not
    // complete during idle().
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
    idle()
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** An account with its userId record, as after the first start; signed in. */
fun user(userId: String): String {
    val uid = signUp("$userId@example.com")
    db().collection("userId").document(uid)
        .set(UserIdDTO(userId = userId, uid = uid, timestampforaccess = System.currentTimeMillis()))
    idle()
    return uid
}

fun signInAs(email: String, password: String = "secret1") {
    // Signing out first means a refused sign-in leaves no one signed in rather than the previous
    // account.
    FirebaseAuth.getInstance().signOut()
    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
    idle()
}

fun doc(collection: String, id: String): DocumentSnapshot {
    val task = db().collection(collection).document(id).get()
    idle()
    // getResult throws if the read is still running or failed, so the test fails at the read, not
    // later.
    return task.result!!
}

fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    return activity
}

/** Lays a list out on a phone-sized area and returns the rows it shows. */
fun rows(rv: RecyclerView): List<View> {
    // Exact 1080 x 1920 px specs; only rows that fit that height are created, so a long list
    // returns just its first screenful.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 1920)
    // Runs whatever binding the rows posted to the main looper before the rows are returned.
    idle()
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/** Writes a one-colour PNG picture of [width] x [height] to [file] and returns the file. */
fun pngFile(file: File, width: Int = 4, height: Int = 4, color: Int = Color.TRANSPARENT): File {
    // The file must have a parent directory; mkdirs creates it if missing.
    file.parentFile!!.mkdirs()
    // PNG is lossless, so quality 100 has no effect; the default colour is TRANSPARENT.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The picture [button]'s album item (menu_camera) and the picked [picture]; returns the crop request the screen starts. */
fun pickFromPictureMenu(activity: Activity, button: Int, picture: File): Intent {
    activity.findViewById<Button>(button).performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    // Calls the popup's listener directly with the album item, as a tap on that item would.
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_album))
    // Taking the pick request off the queue here means the call on the last line returns the
    // request started after the result, the crop.
    val pick = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_PICK, pick.action)
    // Answers the pick with the file's Uri as data, as a gallery app returns a chosen picture.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    return shadowOf(activity).nextStartedActivityForResult.intent
}

/** A picture picked through [button] whose crop answers with a file that is gone: the upload fails, says so, and [list] shows again in place of [progress]. */
fun failPictureUpload(activity: Activity, button: Int, list: Int, progress: Int) {
    val crop = pickFromPictureMenu(activity, button, pngFile(File(activity.cacheDir, "pick.png")))
    // The crop answers with gone.png, which is never written, so reading it for the upload fails.
    shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(File(activity.cacheDir, "gone.png"))))
    idle()
    assertEquals(activity.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast())
    assertEquals(View.VISIBLE, activity.findViewById<View>(list).visibility)
    assertEquals(View.INVISIBLE, activity.findViewById<View>(progress).visibility)
}
