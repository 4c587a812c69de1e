// Stand-in for com.google.android.gms.ads.AdListener (play-services-ads 19.x): the stand-in only
// ever reports a failed load (no fill).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
}
