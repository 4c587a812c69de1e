// Stand-in for com.google.android.gms.ads.LoadAdError (play-services-ads 19.x).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String)
