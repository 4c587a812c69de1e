// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd (play-services-ads 19.x). The
// stand-in never serves one, so no instance is ever made.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}
