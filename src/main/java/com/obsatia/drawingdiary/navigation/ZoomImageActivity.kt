/*
 * Three fields filled from the intent in onCreate steer both the pager adapter and the save
 * button. When strLectureType is set, it wins over the url list and gives a single page. Each page
 * is a bare ImageView tagged with its position, and that tag is how onSaveImage finds the picture
 * on screen. Saving draws that ImageView's drawable into a new bitmap at its intrinsic size and
 * compresses it to a file, all on the main thread.
 */
package com.obsatia.drawingdiary.navigation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.obsatia.drawingdiary.R
import java.io.File
import java.io.FileOutputStream

/**
 * Shows pictures full screen: the urls of "arrImgUrl" (one page each), or the lecture card
 * img_card_<"strLectureType">. The save button is there only when "isDownloadAble" is true; it
 * writes the picture on screen as a PNG into the app's Pictures folder.
 */
class ZoomImageActivity : AppCompatActivity() {
    /**
     * Null when the intent has no "arrImgUrl"; then the adapter reports zero pages unless a
     * lecture type is set.
     */
    var arrImgUrl: Array<String?>? = null
    /**
     * Also checked inside onSaveImage, so a call while it is false writes nothing.
     */
    var isDownloadAble = false
    var strLectureType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom_image)

        // The extras must be read before the adapter is set, because getCount and instantiateItem
        // read these fields.
        arrImgUrl = intent.getStringArrayExtra("arrImgUrl")
        isDownloadAble = intent.getBooleanExtra("isDownloadAble", false)
        strLectureType = intent.getStringExtra("strLectureType")

        findViewById<ViewPager>(R.id.zoom_viewpager).adapter = ZoomImagePagerAdapter()

        val btnSave = findViewById<Button>(R.id.btn_save_zoom_image)
        btnSave.visibility = if (isDownloadAble) View.VISIBLE else View.GONE
        btnSave.setOnClickListener { onSaveImage() }
    }

    /**
     * Writes the picture of the current page to Pictures/DrawingDiary_<time>.png.
     */
    fun onSaveImage(): File? {
        if (!isDownloadAble) return null
        val viewPager = findViewById<ViewPager>(R.id.zoom_viewpager)
        // The page is found by the position tag set in instantiateItem; the ViewPager keeps the
        // current page attached, so it is among the views searched.
        val drawable = viewPager.findViewWithTag<ImageView>(viewPager.currentItem)?.drawable
        // A Glide load still in progress leaves drawable null, and a drawable without an intrinsic
        // size cannot size a bitmap; both cases end with a toast and null.
        if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Toast.makeText(this, "이미지를 불러오는 중입니다.", Toast.LENGTH_SHORT).show()
            return null
        }
        // The bitmap takes the drawable's own pixel size, not the ImageView's size on screen.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        // A drawable paints only inside its bounds, so they are set to the full bitmap before
        // drawing.
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        // getExternalFilesDir points into the app's own storage, so no storage permission is
        // involved; the millisecond time keeps file names apart between saves.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DrawingDiary_" + System.currentTimeMillis() + ".png")
        // use closes the stream even if compress throws; for PNG, which is lossless, the quality
        // value 100 is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Toast.makeText(this, "이미지를 저장했습니다.", Toast.LENGTH_SHORT).show()
        return file
    }

    inner class ZoomImagePagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // FIT_CENTER scales the whole picture to fit without cropping it.
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The page's ImageView is found again by its position when saving.
            imageView.tag = position
            if (strLectureType != null) {
                // For example "ear" shows the drawable img_card_ear.
                imageView.setImageResource(resources.getIdentifier("img_card_$strLectureType", "drawable", packageName))
            } else {
                // The !! relies on getCount: without a lecture type, a null array gives zero
                // pages, so this line runs only when an array exists.
                Glide.with(this@ZoomImageActivity).load(arrImgUrl!![position]).into(imageView)
            }
            container.addView(imageView)
            return imageView
        }

        /**
         * Each page object is its ImageView itself, so equality matches a page to its view.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        /**
         * For example, three urls give three pages, a lecture type gives one page even if urls
         * were also sent, and neither gives none.
         */
        override fun getCount(): Int = if (strLectureType != null) 1 else arrImgUrl?.size ?: 0

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The removed view is not reused; instantiateItem builds a fresh ImageView when the
            // page comes back.
            container.removeView(`object` as View)
        }
    }
}
