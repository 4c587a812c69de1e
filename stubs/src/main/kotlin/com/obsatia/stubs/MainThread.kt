// Shared helper of the stand-ins (not a stand-in itself): runs a block on the main thread after
// the current call returns, as the real Firebase, ads and billing libraries deliver their results.
package com.obsatia.stubs

import android.os.Handler
import android.os.Looper

internal object MainThread {
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
