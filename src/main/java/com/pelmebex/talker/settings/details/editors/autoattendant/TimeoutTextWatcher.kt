/*
 * Keeps the timeout dialog's field a whole number. On every edit it strips decimal separators, and
 * it enables the OK button only while something remains. A changed value is written back after
 * passing through limit(0, 100).
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import ellevio.utils.limit

class TimeoutTextWatcher(
    private val value: AppCompatEditText,
    private val dialog: AARuleActivity.TimeoutDialog
) : TextWatcher {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val cleanString = (value.text?.toString() ?: "").filterNot { it == ',' || it == '.' }
        dialog.btnOk?.isEnabled = cleanString.isNotBlank()
        if (cleanString.isNotBlank()) {
            val int = cleanString.toIntOrNull()
            val new = if (int == null) "" else int.limit(0, 100).toString()
            if (new != value.text?.toString()) {
                // Posting defers the rewrite until after the current callback. The edit it causes
                // re-enters here, but the text then already equals new, so nothing more is posted.
                value.post {
                    value.setText(new)
                    value.setSelection(new.length)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
}
