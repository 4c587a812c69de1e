/*
 * Scans a text for hashtags with one regular expression, records each match in order in arrTags
 * and makes the same character range of ss clickable. A click builds a DrawingListFragment with
 * the hashTags field and the tag as its arguments and adds it over main_content. All the work
 * happens in the constructor, so ss and arrTags are complete as soon as the object exists.
 */
package com.obsatia.drawingdiary.util

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.DrawingListFragment
import java.util.regex.Pattern

/**
 * Finds the #tags of a text. ss is the text with each tag clickable (it opens that tag's list, as
 * the home tabs do); arrTags holds the tags with their '#', e.g. "#자캐".
 */
class HashTagChecker(private val activity: FragmentActivity, text: String) {
    val ss = SpannableString(text)
    val arrTags = ArrayList<String>()

    init {
        // A tag is '#' followed by one or more letters, digits or underscores in any script. A
        // lone '#' never matches, and "#a#b" yields the two tags "#a" and "#b", because the second
        // '#' ends the first match.
        val matcher = Pattern.compile("#[\\p{L}\\p{N}_]+").matcher(text)
        while (matcher.find()) {
            // A val for each match, so each span's onClick keeps its own tag rather than reading
            // the matcher's state after later finds.
            val strTag = matcher.group()
            arrTags.add(strTag)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the tag out of the
            // clickable range.
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onLoadHashTagList(strTag)
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Opens the list of the posts with this tag over the current screen; Back returns.
     */
    fun onLoadHashTagList(strTag: String) {
        val f = DrawingListFragment()
        val bundle = Bundle()
        // The arguments name the field to match and pass the tag with its '#' kept.
        bundle.putString("strField", "hashTags")
        bundle.putString("strTags", strTag)
        f.arguments = bundle
        // add, unlike replace, leaves the current fragment in place beneath the list, and the null
        // back-stack name means the entry is popped only as the newest one.
        activity.supportFragmentManager.beginTransaction().add(R.id.main_content, f).addToBackStack(null).commit()
    }
}
