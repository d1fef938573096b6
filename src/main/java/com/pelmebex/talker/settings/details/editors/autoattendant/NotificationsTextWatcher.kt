/*
 * Serves both the SMS and email fields. An edit whose Editable is the SMS field's own text hides
 * the SMS error, and an edit to any other field hides the email error instead.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText

class NotificationsTextWatcher(
    private val sms: AppCompatEditText,
    private val errorSms: TextView,
    private val errorEmail: TextView
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        if (sms.text == s)
            errorSms.visibility = View.GONE
        else
            errorEmail.visibility = View.GONE
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
}
