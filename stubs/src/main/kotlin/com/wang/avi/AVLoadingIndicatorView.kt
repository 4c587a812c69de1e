// Stand-in for com.wang.avi.AVLoadingIndicatorView (AVLoadingIndicatorView library): a plain
// indeterminate progress spinner.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * This draws the platform spinner whatever indicatorName or indicatorColor says, while the library
 * draws the named animation in the given colour.
 */
class AVLoadingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.progressBarStyle) :
    ProgressBar(context, attrs, defStyleAttr)
