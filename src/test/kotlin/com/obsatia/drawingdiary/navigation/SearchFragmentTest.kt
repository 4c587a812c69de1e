/*
 * Tests user search in SearchFragment, opened from the bottom navigation's search item. A search
 * types into comment_edit_message, presses comment_btn_send, and confirms the AlertDialog shown
 * for a query that was accepted. The tests then check the toast, arrUids and the rows of
 * user_recyclerview. Users are written to the userId collection with a last-access time, which
 * decides whether they fall inside the one-week window. The last test leaves for the home tab
 * between sending a query and getting its answer.
 */
package com.obsatia.drawingdiary.navigation

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.rows
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchFragmentTest {
    /**
     * Runs before each test, before any user or record is written.
     */
    @Before fun setUp() = resetStandIns()

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private val day = 24L * 3600 * 1000

    /**
     * Writes only a userId record with the given last-access time, which is enough for search to
     * find or skip that user.
     */
    private fun record(uid: String, userId: String, lastAccess: Long) =
        db().collection("userId").document(uid).set(UserIdDTO(userId = userId, uid = uid, timestampforaccess = lastAccess))

    private fun openSearch(main: MainActivity): SearchFragment {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_search
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.main_content) as SearchFragment
    }

    /** Types [text] and presses send; confirms the dialog when one opens. */
    private fun search(fragment: SearchFragment, text: String) {
        fragment.requireView().findViewById<EditText>(R.id.comment_edit_message).setText(text)
        fragment.requireView().findViewById<Button>(R.id.comment_btn_send).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        idle()
    }

    /**
     * Returns the bound rows of the fragment's user list through the shared rows helper.
     */
    private fun rows(fragment: SearchFragment) = rows(fragment.requireView().findViewById<RecyclerView>(R.id.user_recyclerview))

    /** Job 21: a one-letter search is refused; a part of a user id finds that user; a tap opens the profile. */
    @Test
    fun searchUsersAndOpenOne() {
        val painter = user("painter")
        user("me")
        val search = openSearch(startMain())
        // A one-letter query is refused with a toast, and no dialog is ever opened.
        search(search, "a")
        assertEquals("최소 2글자 이상 입력", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // "ain" appears in "painter" but not in "me", so exactly one row is expected.
        search(search, "ain")
        val row = rows(search).single()
        val name = row.findViewById<TextView>(R.id.commentviewitem_textview_profile)
        assertEquals("painter", name.text.toString())
        // Tapping the name adds a UserFragment whose destinationUid is the painter's uid.
        name.performClick()
        idle()
        assertEquals(painter, search.requireActivity().supportFragmentManager.fragments
            .filterIsInstance<UserFragment>().single().requireArguments().getString("destinationUid"))
    }

    /** Only users active in the last week are found; no match says so; at most 30, the most recently active. */
    @Test
    fun searchWindowAndCap() {
        val now = System.currentTimeMillis()
        // Both ids contain "days", but the record from 6 days ago is inside the week and the one
        // from 8 days ago is not.
        record("recent", "sixdays", now - 6 * day)
        record("gone", "eightdays", now - 8 * day)
        // Records 31 matches, m0 to m30, each one second older than the last. The cap of 30 keeps
        // the most recent ones, m0 to m29, and drops m30.
        for (i in 0..30) record("m$i", "match$i", now - i * 1000L)
        user("me")
        val search = openSearch(startMain())

        search(search, "days")
        assertEquals(listOf("recent"), search.arrUids)
        // "eight" matches only the record outside the window, so the no-match toast shows and
        // arrUids is emptied.
        search(search, "eight")
        assertEquals("검색된 사용자명이 없습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(search.arrUids.isEmpty())

        // The capped search announces its limit in a toast and shows exactly 30 rows.
        search(search, "match")
        assertEquals("최대 30명의 사용자가 검색되었습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(30, search.requireView().findViewById<RecyclerView>(R.id.user_recyclerview).adapter!!.itemCount)
        assertEquals((0..29).map { "m$it" }.toSet(), search.arrUids.toSet())
    }

    /** Leaving the search before its results arrive: a match, then no match (whose answer is a toast). */
    @Test
    fun leavingBeforeTheResultsArrive() {
        user("painter")
        val main = startMain()
        // Run twice: "ain" has a match and "zzz" has none, so both kinds of answer reach a
        // fragment that has already left.
        for (text in listOf("ain", "zzz")) {
            val search = openSearch(main)
            search.requireView().findViewById<EditText>(R.id.comment_edit_message).setText(text)
            search.requireView().findViewById<Button>(R.id.comment_btn_send).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs only the task posted by the OK click, so the query is sent but its answer has
            // not yet been delivered.
            shadowOf(Looper.getMainLooper()).runOneTask() // the OK press: the query is sent
            main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.action_home
            // Runs the switch to home now, so the fragment is gone before the next idle() delivers
            // the search answer.
            main.supportFragmentManager.executePendingTransactions()
            idle()
            // Passing means the late answer did not stop the home tab from showing.
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is HomeFragment)
        }
    }
}
