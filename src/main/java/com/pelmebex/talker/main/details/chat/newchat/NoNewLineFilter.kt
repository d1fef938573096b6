package com.pelmebex.talker.main.details.chat.newchat

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a text field to one line: line breaks in typed or pasted text are dropped.
 */
class NoNewLineFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val part = source.subSequence(start, end)
        // Null keeps the input as it is.
        if (part.none { it == '\n' || it == '\r' }) return null
        return part.filterNot { it == '\n' || it == '\r' }
    }
}
