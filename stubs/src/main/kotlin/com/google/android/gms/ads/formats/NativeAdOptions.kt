// Stand-in for com.google.android.gms.ads.formats.NativeAdOptions (play-services-ads 19.x).
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
