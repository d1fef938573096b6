/*
 * Sets up the notifications dialog after it is shown. OK checks the SMS number and the email
 * separately and shows an error for each invalid one. Only when both pass does it dismiss the
 * dialog and hand both strings to the activity. Watchers are attached before the fields are
 * prefilled from the existing actions.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.mango.AutoAttendant.AAData
import ellevio.utils.isEmail
import ellevio.utils.isPhoneNumber

class NotificationsDialogSetup(private val email: AppCompatEditText, private val sms: AppCompatEditText,private val context: Context,
                               private val notifications: List<AAData.Action>, private val errorSms: TextView,
                               private val errorEmail: TextView, private val owner: AARuleActivity.NotificationsDialog): (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        email.selectAll()
        sms.selectAll()
        sms.requestFocus()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            val smsText = sms.text.toString()
            // An empty value means no SMS. Otherwise the text must start with 79 or 89, be at most
            // 16 characters and pass isPhoneNumber, so "+79123" fails the prefix check.
            val smsValid = smsText.isEmpty() || ((smsText.startsWith("79") || smsText.startsWith("89")) && smsText.length <= 16 && smsText.isPhoneNumber())
            errorSms.visibility = if (smsValid) View.GONE else View.VISIBLE

            val emailText = email.text.toString()
            val emailValid = emailText.isEmpty() || (emailText.length <= 72 && emailText.isEmail())
            errorEmail.visibility = if (emailValid) View.GONE else View.VISIBLE

            // Each error label was already set for its own field, so a failing click can show both
            // labels at once. Empty strings are passed on when they are valid.
            if (smsValid && emailValid) {
                dialog.dismiss()

                (owner.activity as? AARuleActivity)?.setNotification(smsText, emailText)
            }
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColorStateList(context, R.color.accent_color))

        val watcher = NotificationChangeListener(sms, errorSms, errorEmail)
        sms.addTextChangedListener(watcher)
        email.addTextChangedListener(watcher)

        sms.setText(notifications.firstOrNull { it.type == AAData.ActionType.NOTIFICATION_SMS }?.param ?: "")
        email.setText(notifications.firstOrNull { it.type == AAData.ActionType.NOTIFICATION_EMAIL }?.param ?: "")
    }

}
