// Stand-in for com.google.android.ads.nativetemplates.TemplateView (Google's native ad templates):
// an empty frame, since no ad is ever served.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Empty here; the real setNativeAd fills the template's views from the ad.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd) {}
}
