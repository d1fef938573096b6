/*
 * One watcher is shared by the SMS and email fields of the notifications dialog, and after an edit
 * it hides the error label of the field that changed.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText

class NotificationChangeListener(private val sms: AppCompatEditText, private val errorSms: TextView,
                                 private val errorEmail: TextView): TextWatcher {

    override fun afterTextChanged(s: Editable) {
        // The edited Editable is compared with the SMS field's text, and anything that does not
        // match is treated as the email field.
        when (sms.text) {
            s -> errorSms.visibility = View.GONE
            else -> errorEmail.visibility = View.GONE
        }
    }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
