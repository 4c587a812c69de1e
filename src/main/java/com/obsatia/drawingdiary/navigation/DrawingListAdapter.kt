/*
 * PagerAdapter behind each feed row's image pager, built in onBindViewHolder with the post's
 * sorted image urls. Each page is a new ImageView that Glide fills. Page 0 reports to
 * requestListener so the row can hide its spinner. A tap on any page sends all urls and the
 * download flag to ZoomImageActivity.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.model.ContentDTO

/**
 * The pictures of one post, one page each. A tap opens them in ZoomImageActivity, where they can
 * be saved if the post allows downloading.
 */
class DrawingListAdapter(private val contentDTO: ContentDTO, val imageUrls: List<String>, private val mainActivity: MainActivity) : PagerAdapter() {
    /**
     * Told when the first picture is ready.
     */
    var requestListener: RequestListener<Drawable>? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        // Bound to the fragment that shows the page, so its loads end when that fragment goes.
        var request = Glide.with(container).load(imageUrls[position])
        // Only page 0 carries the listener; the other pages load without one.
        if (position == 0 && requestListener != null) request = request.listener(requestListener)
        request.into(imageView)

        imageView.setOnClickListener {
            val intent = Intent(mainActivity, ZoomImageActivity::class.java)
            intent.putExtra("arrImgUrl", imageUrls.toTypedArray())
            // A null flag counts as not downloadable.
            intent.putExtra("isDownloadAble", contentDTO.isDownloadAble == true)
            mainActivity.startActivity(intent)
        }

        // The pager needs the page added to the container and the same view returned, which
        // isViewFromObject then compares by equality.
        container.addView(imageView)
        return imageView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int = imageUrls.size

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The page view returned by instantiateItem is removed from the pager again.
        container.removeView(`object` as View)
    }
}
