/*
 * Validates the number dialog's two fields on every edit. The OK button needs at least two
 * characters in the number field after trimming, so " 5 " leaves it disabled. The timeout field is
 * rewritten with the value from limit(1, 600). The error text is hidden only for edits to the
 * number field.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import ellevio.utils.limit

class ActionNumberTextWatcher(
    private val number: AppCompatEditText,
    private val error: TextView,
    private val dialog: AARuleActivity.ActionNumberDialog,
    private val timeout: AppCompatEditText
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        if (number.text == s)
            error.visibility = View.GONE
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        dialog.btnOk?.isEnabled = (number.text?.trim() ?: "").length >= 2
        // Separators are removed before parsing, so "12,5" becomes 125; text that still does not
        // parse, such as "abc", makes new empty and clears the field.
        val value = (timeout.text?.toString() ?: "").filterNot { it == ',' || it == '.' }
        if (!value.isBlank()) {
            val int = value.toIntOrNull()
            val new = if (int == null) "" else int.limit(1, 600).toString()
            if (new != timeout.text?.toString()) {
                timeout.post {
                    timeout.setText(new)
                    timeout.setSelection(new.length)
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
}
