/*
 * Shared watcher for the number and timeout fields of the redirect dialog. It hides the number
 * error, enables OK once the trimmed number has at least two characters, and rewrites the timeout
 * text as a normalized integer.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import ellevio.utils.limit

class NumberChangeListener(private val number: AppCompatEditText, private val error: TextView,
                           private val owner: AARuleActivity.ActionNumberDialog, private val timeout: AppCompatEditText): TextWatcher {
    override fun afterTextChanged(s: Editable) {
        if (number.text == s) {
            error.visibility = View.GONE
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        owner.btnOk?.let {
            num -> num.isEnabled = (number.text?.trim() ?: "").length >= 2
        }

        // Drop separators and keep the timeout within 1..600
        val timeoutText = (timeout.text?.toString()?.filter { it != ',' && it != '.' } ?: "")
        if (timeoutText.isNotBlank()) {
            val timeoutValueString = (timeoutText.toIntOrNull()?.limit(1, 600)?.toString() ?: "")
            // The rewrite is posted rather than done inside the callback. The resulting setText
            // fires this watcher again, but the text then matches and nothing more is posted. For
            // example, "1,5" filters to "15" and is replaced, while text that cannot be parsed,
            // such as "-", becomes empty.
            if(timeoutValueString != timeout.text?.toString()) {
                timeout.post {
                    timeout.setText(timeoutValueString)
                    timeout.setSelection(timeoutValueString.length)
                }
            }
        }
    }
}
