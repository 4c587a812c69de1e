/*
 * Drives the lecture screen under Robolectric: a signed-in user opens the main activity and picks
 * the lecture menu item, and the test reads the ViewPager that LectureDrawingFragment places in
 * the main content container. It checks the page count and that the "ear" card has its image. It
 * then clicks that card and reads the intent the shadow activity recorded, so the zoom activity is
 * checked without being launched.
 */
package com.obsatia.drawingdiary.navigation

import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LectureDrawingFragmentTest {
    @Before fun setUp() = resetStandIns()

    /** Job 23: the lectures menu shows the cards ear ... nose; a card opens ZoomImageActivity with its type. */
    @Test
    fun lectureCardsOpenTheZoomedLecture() {
        user("me")
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.action_lecture)
        idle()
        val lectures = main.supportFragmentManager.findFragmentById(R.id.main_content) as LectureDrawingFragment
        val pager = lectures.requireView().findViewById<ViewPager>(R.id.mViewPager)
        assertEquals(7, pager.adapter!!.count)
        // Only pages the pager has already laid out are its children, so this relies on the "ear"
        // card being among them; single() fails if no card, or more than one card, reads "ear".
        val card = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvBody).text == "ear" }
        assertNotNull(card.findViewById<ImageView>(R.id.imgvTitle).drawable)

        card.performClick()
        // nextStartedActivity returns the latest start the shadow recorded, so this passes only if
        // the card click called startActivity rather than just changing the view.
        val zoom = shadowOf(main).nextStartedActivity
        assertEquals(ZoomImageActivity::class.java.name, zoom.component!!.className)
        assertEquals("ear", zoom.getStringExtra("strLectureType"))
    }
}
