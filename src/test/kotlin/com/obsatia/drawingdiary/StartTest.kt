/*
 * Follows the app's launch path the way a device would: it resolves the launch intent from the
 * package manager, starts MainActivity with it and, if that activity started another, builds that
 * one from the started intent. With no one signed in, the path must end at LoginActivity; its
 * visible texts are printed and the decor view is drawn into a PNG. The qualifiers fix a 360 x 640
 * dp screen at xhdpi, that is 720 x 1280 px, so the picture's size is the same on every run, and
 * native graphics mode makes drawing produce real pixels.
 */
package com.obsatia.drawingdiary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The README's start: the manifest's launcher activity, followed to the screen it opens; prints the
 * screen's visible text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Before fun setUp() = resetStandIns()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails the test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idle()
        // signed out, MainActivity hands over to the screen it starts
        val next: Intent? = shadowOf(activity).nextStartedActivity
        if (next != null) {
            // asSubclass throws if the named class is not an Activity, so a wrong target fails
            // here rather than in buildActivity.
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            idle()
        }
        assertEquals(LoginActivity::class.java, activity.javaClass)

        val root = activity.window.decorView
        println("SCREEN " + activity.javaClass.simpleName + ": " + texts(root).joinToString(" | "))
        // coerceAtLeast(1) keeps createBitmap from throwing on a zero width or height if the root
        // was never laid out.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects texts depth-first in child order; a view that is not VISIBLE drops its whole
     * subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // A TextView gives its text, or its hint when the text is empty, so an empty password
        // field with a hint yields the hint; if both are empty it gives nothing.
        v is TextView -> listOfNotNull((v.text?.toString() ?: "").ifEmpty { v.hint?.toString() }?.takeIf { it.isNotEmpty() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
