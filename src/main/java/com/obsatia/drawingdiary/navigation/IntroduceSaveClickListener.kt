/*
 * Saves the trimmed text from the introduction field into the user's record in the userId
 * collection, keyed by the current user's uid. IntroduceSaveCompleteListener then updates the
 * screen.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.widget.EditText

class IntroduceSaveClickListener(val fragment: UserFragment, val categoryEditText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val strIntroduce = categoryEditText.text.toString().trim()
        // If no record is loaded, nothing is written and no listener runs.
        if (fragment.userIdDTO != null) {
            fragment.userIdDTO!!.introduce = strIntroduce
            fragment.firestore?.collection("userId")!!.document(fragment.currentUserUid!!)
                .set(fragment.userIdDTO!!).addOnCompleteListener(
                    IntroduceSaveCompleteListener(this, strIntroduce)
                )
        }
    }

}
