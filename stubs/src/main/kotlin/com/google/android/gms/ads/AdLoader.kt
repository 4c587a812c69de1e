// Stand-in for com.google.android.gms.ads.AdLoader (play-services-ads 19.x): no ad is ever served;
// every loadAd ends, on the main thread after the call returns, in onAdFailedToLoad(no fill).
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.obsatia.stubs.MainThread

class AdLoader private constructor(private val adListener: AdListener?) {

    @Volatile
    var isLoading: Boolean = false
        private set

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        MainThread.post {
            isLoading = false
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    class Builder(context: Context?, adUnitId: String) {
        private var adListener: AdListener? = null

        /**
         * The listener is dropped here, while the real builder keeps it and calls it with each
         * loaded native ad.
         */
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder = this

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adListener)
    }
}
