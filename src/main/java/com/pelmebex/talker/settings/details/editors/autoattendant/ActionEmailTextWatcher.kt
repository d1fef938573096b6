/*
 * Hides the email dialog's error text on every edit and enables its OK button only while the text
 * is non-empty, so an empty field cannot be confirmed.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ActionEmailTextWatcher(
    private val error: TextView,
    private val dialog: AARuleActivity.ActionEmailDialog
) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        dialog.btnOk?.isEnabled = s.isNotEmpty()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        error.visibility = View.INVISIBLE
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
