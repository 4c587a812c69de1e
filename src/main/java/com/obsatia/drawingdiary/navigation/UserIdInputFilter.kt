package com.obsatia.drawingdiary.navigation

import android.text.InputFilter
import android.text.Spanned

/**
 * Returning "" drops a single typed whitespace character, and null keeps the input as typed.
 */
class UserIdInputFilter : InputFilter {
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Input ending past index 1, such as pasted text, passes unchanged.
        return if (end == 1) //길이가 1일 경우(한글자 입력이 되어 있을 경우)
        {
            if (Character.isWhitespace(source!![0])) {
                "" //space, tab 등 공백일 경우 막기
            } else null
        } else {
            null
        }
        //길이가 0일 경우(아무것도 입력 되어 있지 않을 경우 null return임.
    }
}
