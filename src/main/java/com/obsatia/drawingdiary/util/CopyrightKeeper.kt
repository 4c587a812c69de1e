/*
 * Sets FLAG_SECURE on a window, which keeps its content out of screenshots and screen recordings.
 */
package com.obsatia.drawingdiary.util

import android.view.Window
import android.view.WindowManager

class CopyrightKeeper {
    // 화면 캡처 방지
    fun onSetPreventScreenshot(window: Window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
