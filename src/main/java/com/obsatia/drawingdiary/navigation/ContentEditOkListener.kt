/*
 * Dialog handler in UserFragment's list. It reads the edited text and rebuilds contentDTO's
 * hashtag keys from the old and the new explanation. It then writes the whole post to
 * drawingdiaries/<docId> and redraws the list.
 */
package com.obsatia.drawingdiary.navigation

import android.content.DialogInterface
import android.widget.EditText
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.navigation.UserFragment.UserFragmentRecyclerViewAdapter
import com.obsatia.drawingdiary.util.HashTagChecker

/**
 * OK button of the edit dialog: saves the new explanation and its hashtags, then redraws the list.
 * contentDTO is the list's own item, so the row shows the change at once.
 */
class ContentEditOkListener(
    private val adapter: UserFragmentRecyclerViewAdapter,
    private val categoryEditText: EditText,
    private val contentDTO: ContentDTO
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val strExplain = categoryEditText.text.toString()

        // The tags of the old explanation give way to those of the new one, stamped with the post's
        // time as when it was posted. Other keys of hashTags stay.
        if (adapter.fragment.activity != null) {
            // Tags are taken from the old text by HashTagChecker, so a tag found in both texts is
            // removed and put back with the same value.
            if (contentDTO.explain != null) {
                for (strtag in HashTagChecker(adapter.fragment.activity!!, contentDTO.explain!!).arrTags) {
                    contentDTO.hashTags.remove(strtag)
                }
            }
            for (strtag in HashTagChecker(adapter.fragment.activity!!, strExplain).arrTags) {
                // Needs a timestamp on the post. For example, editing "#a #b" to "#b #c" drops #a,
                // keeps #b and adds #c.
                contentDTO.hashTags.put(strtag, contentDTO.timestamp!!)
            }
        }
        // When the fragment has no activity the tags stay untouched, but the new text is still
        // saved.
        contentDTO.explain = strExplain

        // set replaces the stored post with this whole object; the redraw below does not wait for
        // the write.
        adapter.fragment.firestore?.collection("drawingdiaries")
            ?.document(contentDTO.docId!!)
            ?.set(contentDTO)
        adapter.notifyDataSetChanged()
    }

}
