// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads 19.x): no ad is ever served.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context?) {}
}
