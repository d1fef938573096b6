/*
 * Guards the timeout field as the user types. Each change strips commas and periods from the text.
 * A blank result disables the shared OK button. Otherwise the digits are passed through limit(0,
 * 100) and written back.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import ellevio.utils.limit

class ValueTextWatcher(private val value: AppCompatEditText, private val timeoutDialog: AARuleActivity.TimeoutDialog) :
    TextWatcher {

    // region 3 x TextWatcher
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // filter value
        val filtered = value.text?.toString()?.filter { it != ',' && it != '.' } ?: ""

        // check empty
        timeoutDialog.btnOk?.isEnabled = !filtered.isBlank()
        if (filtered.isBlank()) return

        // clamp from 0 to 100 inclusive, empty if not a number
        val final = filtered.toIntOrNull()?.let { it.limit(0, 100).toString() } ?: ""

        // restore filtered
        if (final == value.text?.toString()) return
        // Posting defers the rewrite until this callback has returned. The rewrite triggers this
        // watcher again, and the equality check above ends the cycle. Text that is not a number,
        // such as "-", posts an empty string, which then disables OK.
        value.post {
            value.setText(final)
            value.setSelection(final.length)
        }
    }
    // endregion

}
