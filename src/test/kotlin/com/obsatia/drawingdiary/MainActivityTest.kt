/*
 * Checks MainActivity's start paths. Signed out, it hands over to LoginActivity and finishes;
 * signed in, it shows HomeFragment with the bottom bar and switches tabs and menu items. Other
 * cases count repeated starts for the store-review prompt, or seed BillingClient.testPurchases
 * before a start to check that a held or missing subscription is written to shared preferences and
 * that ad slots then show as GONE. Every case starts from resetStandIns and an account made by
 * user().
 */
package com.obsatia.drawingdiary

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.AlarmFragment
import com.obsatia.drawingdiary.navigation.ChatListActivity
import com.obsatia.drawingdiary.navigation.FollowListActivity
import com.obsatia.drawingdiary.navigation.HomeFragment
import com.obsatia.drawingdiary.navigation.UserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = resetStandIns()

    /**
     * The fragment now in main_content, or null if there is none.
     */
    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_content)

    /** Job 1: signed out the launcher hands over to LoginActivity; signed in it shows the home tabs. */
    @Test
    fun start() {
        val signedOut = startMain()
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        assertTrue(signedOut.isFinishing)

        user("kim")
        val main = startMain()
        assertTrue(main.shown() is HomeFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        assertEquals(View.VISIBLE, nav.visibility)
        assertTrue(main.supportActionBar!!.isShowing)
        // Setting selectedItemId fires the bottom bar's selection listener as a tap would; idle()
        // lets the resulting transaction commit.
        nav.selectedItemId = R.id.action_account; idle()
        assertTrue(main.shown() is UserFragment)
        // clickMenuItem goes through the activity's options menu, not through a view.
        shadowOf(main).clickMenuItem(R.id.action_chat_list)
        assertEquals(ChatListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Job 26: every fifth start asks for a store review, until the user accepts. */
    @Test
    fun storeReviewEveryFifthStart() {
        user("kim")
        val asked = ArrayList<Int>()
        for (n in 1..10) {
            // Reset before each start, so getLatestDialog reports only this start's dialog.
            ShadowDialog.reset()
            val main = startMain()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (dialog != null && dialog.isShowing) {
                asked.add(n)
                // the first is declined, the second accepted
                dialog.getButton(if (n == 5) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
                idle()
            }
            // After the prompt is accepted at start 10, the activity has started an intent whose
            // data is the store's details URI for the package.
            if (n == 10) assertEquals("market://details?id=com.obsatia.drawingdiary", shadowOf(main).nextStartedActivity.dataString)
        }
        // Declining at start 5 does not stop the prompt; start 10, the next multiple of five, asks
        // again.
        assertEquals(listOf(5, 10), asked)
        // Starts 11 to 15 include the multiple 15, yet no dialog appears once the prompt was
        // accepted; only the last start's dialog is checked.
        for (n in 11..15) { ShadowDialog.reset(); startMain() }
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Job 27: the billing stand-in answers unpaid: no subscription, and the ad slots' loads fail. */
    @Test
    fun unpaidSeesAdSlotsFail() {
        user("kim")
        val main = startMain()
        // The billing answer arrives off the main thread, so the test polls until the key exists
        // at all, whatever its value, before reading the flag.
        assertTrue(idleUntil { main.getSharedPreferences(main.PREFS_NAME, 0).contains("isSubscribe") })
        assertFalse(main.isSubscribe)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_favorite_alarm; idle()
        val alarms = main.shown() as AlarmFragment
        // GONE, not INVISIBLE: the failed ad slot takes no space in the layout.
        assertEquals(View.GONE, alarms.requireView().findViewById<TemplateView>(R.id.my_small_ad_template).visibility)
    }

    /** Job 27: a held no_ads_subs subscription is stored, and the feed shows subscribers no ad slot. */
    @Test
    fun subscriberSeesNoAds() {
        // Seeded before any start, so the first billing query already finds the subscription.
        BillingClient.testPurchases.add("no_ads_subs")
        val uid = user("kim")
        // One post, so the feed has a first row to inspect.
        db().collection("drawingdiaries").document("D1")
            .set(ContentDTO(explain = "first", imageUrl = "file:///none.png", uid = uid, timestamp = 1L, timestampforsort = 1L, docId = "D1"))
        val main = startMain()
        assertTrue(idleUntil { main.getSharedPreferences(main.PREFS_NAME, 0).getBoolean("isSubscribe", false) })
        assertTrue(main.isSubscribe)
        val rv = (main.shown() as HomeFragment).drawingListFragmentForAds.requireView()
            .findViewById<RecyclerView>(R.id.drawinglist_recyclerview)
        // The recycler adds no rows until it is measured and laid out; without this, getChildAt(0)
        // would be null.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        assertEquals(View.GONE, rv.getChildAt(0).findViewById<TemplateView>(R.id.my_template).visibility)

        // with no ad to wait for, the follow lists load at once
        val lists = Robolectric.buildActivity(FollowListActivity::class.java, Intent().putExtra("destinationUid", uid).putExtra("currentUserUid", uid)).setup().get()
        idle()
        // An INVISIBLE progress bar means the lists finished loading without waiting for an ad.
        assertEquals(View.INVISIBLE, lists.findViewById<View>(R.id.progress_bar_from_follow).visibility)
    }
}
