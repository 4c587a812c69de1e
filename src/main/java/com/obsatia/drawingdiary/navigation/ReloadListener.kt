/*
 * When the task succeeds, asks the fragment to open the message screen and ignores the result
 * value.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnSuccessListener

internal class ReloadListener(private val fragment: UserFragment): OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        fragment.onLoadMessageActivity()
    }

}
