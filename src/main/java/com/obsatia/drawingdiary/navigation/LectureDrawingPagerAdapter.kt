/*
 * Inflates one lecture card per list entry, showing the entry as text with a matching drawable,
 * and opens ZoomImageActivity with that entry when the card is tapped. Each page's view is also
 * its key, which isViewFromObject and destroyItem rely on.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.obsatia.drawingdiary.R

class LectureDrawingPagerAdapter(private val list: ArrayList<String>) : PagerAdapter() {
    lateinit var context: Context
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view : View = LayoutInflater.from(container.context).inflate(R.layout.layout_lecture, container, false)
        // Overwritten each time a page is created; the click listener reads this field at tap
        // time, not the context of its own page's container.
        context =container.context

        val resources = context.resources
        // For entry "ear" this looks up img_card_ear; getIdentifier returns 0 when no such
        // drawable exists.
        val drawableName = "img_card_" + list[position]
        val id = resources.getIdentifier(drawableName, "drawable", context.packageName)
        view.findViewById<TextView>(R.id.tvBody).apply { text = list[position] }
        view.findViewById<ImageView>(R.id.imgvTitle).setImageResource(id)

        container.apply {
            addView(view)
        }

        view.setOnClickListener {
            val intent = Intent(this@LectureDrawingPagerAdapter.context, ZoomImageActivity::class.java).apply {
                putExtra("strLectureType", list[position])
            }
            context.startActivity(intent)
        }

        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`
    override fun getCount(): Int = list.size
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
