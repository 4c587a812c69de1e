/*
 * Receives the result of loading a rewarded ad; neither success nor failure triggers any action.
 */
package com.obsatia.drawingdiary

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdLoadCallback : RewardedAdLoadCallback() {
    override fun onRewardedAdLoaded() {}
    override fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}
