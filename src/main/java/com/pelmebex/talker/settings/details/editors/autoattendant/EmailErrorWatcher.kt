/*
 * Reacts to edits in the email field: any change hides the error label, and the owner's OK button
 * stays enabled only while the text is non-empty.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class EmailErrorWatcher(private val error: TextView, private val owner: AARuleActivity.ActionEmailDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        owner.btnOk?.isEnabled = s.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        error.visibility = View.INVISIBLE
    }
}
