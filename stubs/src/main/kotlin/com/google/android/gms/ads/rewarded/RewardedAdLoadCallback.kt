// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (play-services-ads 19.x).
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}
