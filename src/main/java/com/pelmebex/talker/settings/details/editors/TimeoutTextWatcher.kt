/*
 * Keeps the timeout field in the form that validateTimeout returns, rewriting it after any edit
 * whose text differs.
 */
package com.pelmebex.talker.settings.details.editors

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TimeoutTextWatcher(private val activity: CallsReceiverSettingsActivity, private val valueEdit: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Empty text is left alone so the field can be cleared while typing.
        if (s.isEmpty()) {
            return
        }
        val filtered = activity.validateTimeout(s.toString()).toString()

        if (s.toString() != filtered) {
            // setText calls this watcher again with the new text; the cursor then moves to the
            // end.
            valueEdit.setText(filtered)
            valueEdit.setSelection(filtered.length)
        }
    }
}
