// Stand-in for com.google.android.gms.ads.InterstitialAd (play-services-ads 19.x): never loads;
// loadAd ends, on the main thread after the call returns, in onAdFailedToLoad(no fill).
package com.google.android.gms.ads

import android.content.Context
import com.obsatia.stubs.MainThread

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean get() = false

    /**
     * Unlike the real loadAd, this one does not check that adUnitId was set; the real one throws
     * IllegalStateException when it was not.
     */
    fun loadAd(adRequest: AdRequest) {
        MainThread.post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }

    fun show() {}
}
