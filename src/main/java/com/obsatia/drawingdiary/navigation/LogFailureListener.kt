/*
 * Logs a failed task's exception message at debug level under a fixed tag, with no retry.
 */
package com.obsatia.drawingdiary.navigation

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object LogFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("addOnFailureListener", exception.message)
    }

}
