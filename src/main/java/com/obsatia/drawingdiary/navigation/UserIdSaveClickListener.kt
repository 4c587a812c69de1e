/*
 * Starts a user id change. The trimmed input is looked up in the userId collection, and
 * UserIdQueryCompleteListener decides whether it is free.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.widget.EditText

class UserIdSaveClickListener(val fragment: UserFragment, val categoryEditText: EditText) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        val newUserId = categoryEditText.text.toString().trim()
        // Empty or whitespace-only input skips the lookup and shows the error at once.
        if (!newUserId.isBlank()) {
            fragment.firestore?.collection("userId")?.whereEqualTo("userId", newUserId)?.get()
                ?.addOnCompleteListener(UserIdQueryCompleteListener(this, newUserId))
        } else {
            fragment.onAlertError(categoryEditText)
        }
    }
}
