// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (play-services-ads 19.x): never loads;
// loadAd ends, on the main thread after the call returns, in onRewardedAdFailedToLoad(no fill).
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.obsatia.stubs.MainThread

class RewardedAd(context: Context, adUnitId: String) {

    val isLoaded: Boolean get() = false

    fun loadAd(adRequest: AdRequest, callback: RewardedAdLoadCallback) {
        MainThread.post {
            callback.onRewardedAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"))
        }
    }
}
