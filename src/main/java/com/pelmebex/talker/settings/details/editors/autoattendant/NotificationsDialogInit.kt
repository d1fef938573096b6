/*
 * Sets up the notifications dialog, which takes an optional SMS number and an optional email
 * address. When OK is pressed and both pass their checks, it passes them to the owning
 * AARuleActivity. The positive button is kept in a local variable. One TextWatcher serves both
 * fields and hides the matching error as soon as that field changes. Listeners are attached before
 * the fields are prefilled from the first NOTIFICATION_SMS and NOTIFICATION_EMAIL actions.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.mango.AutoAttendant.AAData
import ellevio.utils.isEmail
import ellevio.utils.isPhoneNumber

internal class NotificationsDialogInit(
    private val email: AppCompatEditText,
    private val sms: AppCompatEditText,
    private val context: Context,
    private val notifications: List<AAData.Action>,
    private val errorSms: TextView,
    private val errorEmail: TextView,
    private val notificationsDialog: AARuleActivity.NotificationsDialog
) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        email.selectAll()
        sms.selectAll()
        // Both fields have their text selected, but focus ends on the SMS field.
        sms.requestFocus()
        val btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        btnOk?.setOnClickListener {
            // For example, "79123456789" passes the prefix and length checks, while "+79123456789"
            // fails the prefix check.
            val smsString = sms.text.toString()

            // Пустое поле допустимо, иначе номер должен начинаться с 79 или 89
            // и быть не длиннее 16 символов
            val smsValid = smsString.isEmpty() || (
                    (smsString.startsWith("79") || smsString.startsWith("89")) &&
                            smsString.length <= 10 + 6 && smsString.isPhoneNumber())
            errorSms.visibility = if (smsValid) View.GONE else View.VISIBLE

            val emailString = email.text.toString()
            // An empty address is allowed; a non-empty one must be at most 72 characters long and
            // pass isEmail.
            val emailValid = emailString.isEmpty() || (emailString.length <= 72 && emailString.isEmail())
            // Both error labels are updated on every click, so both can show at once.
            errorEmail.visibility = if (emailValid) View.GONE else View.VISIBLE

            // Either invalid field keeps the dialog open; empty strings are passed on as they are.
            if (smsValid && emailValid) {
                dialog.dismiss()
                (notificationsDialog.activity as? AARuleActivity)?.setNotification(
                    smsString, emailString
                )
            }
        }
        btnOk?.setTextColor(
            ContextCompat.getColorStateList(
                context,
                R.color.accent_color
            )
        )
        val textChecker = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any Editable that is not the SMS field's text is treated as the email field's.
                if (sms.text == s) {
                    errorSms.visibility = View.GONE
                } else {
                    errorEmail.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        sms.addTextChangedListener(textChecker)
        email.addTextChangedListener(textChecker)

        // A missing action leaves its field empty; each setText here passes through
        // afterTextChanged, which hides that field's error label.
        sms.setText(notifications.firstOrNull { it.type == AAData.ActionType.NOTIFICATION_SMS }?.param ?: "")
        email.setText(notifications.firstOrNull { it.type == AAData.ActionType.NOTIFICATION_EMAIL }?.param ?: "")
    }

}
