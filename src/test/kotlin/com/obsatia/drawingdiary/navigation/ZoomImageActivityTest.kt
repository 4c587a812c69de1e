package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.view.View
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.resetStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZoomImageActivityTest {
    @Before fun setUp() = resetStandIns()

    // A picture of a post that does not allow downloading has no save button and is never written.
    @Test
    fun noSaveWithoutDownloadPermission() {
        // The pictures go in as an array of nullable strings under arrImgUrl. The file need not
        // exist, since only the button and the save call are checked.
        val intent = Intent().putExtra("arrImgUrl", arrayOf<String?>("file:///none.png")).putExtra("isDownloadAble", false)
        val zoom = Robolectric.buildActivity(ZoomImageActivity::class.java, intent).setup().get()
        idle()
        assertEquals(View.GONE, zoom.findViewById<View>(R.id.btn_save_zoom_image).visibility)
        assertNull(zoom.onSaveImage())
    }
}
