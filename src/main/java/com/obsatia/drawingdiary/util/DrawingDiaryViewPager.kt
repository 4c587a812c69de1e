/*
 * Plain ViewPager subclass whose two constructors cover creation in code and inflation from XML
 * with attributes; it adds no behavior of its own.
 */
package com.obsatia.drawingdiary.util

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The app's ViewPager, used in layouts (home tabs, a post's pictures).
 */
class DrawingDiaryViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
