/*
 * Ad listener that overrides load failure with an empty body, ignoring errorCode.
 */
package com.obsatia.drawingdiary

import com.google.android.gms.ads.AdListener

class RequestAdsListener : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
    }
}
