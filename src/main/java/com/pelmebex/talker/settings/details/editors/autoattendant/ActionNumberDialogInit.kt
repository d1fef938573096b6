/*
 * Sets up the redirect-to-number dialog, which takes a number and an optional timeout. When OK is
 * pressed it checks both and passes them to the owning AARuleActivity. Both fields share one
 * TextWatcher. It enables OK once the trimmed number is at least two characters long, and rewrites
 * the timeout field into a whole number. The button is stored on numberDialog before the watcher
 * is attached, and both fields are prefilled last so the watcher runs for the existing action.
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
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber
import ellevio.utils.limit

internal class ActionNumberDialogInit(
    private val number: AppCompatEditText,
    private val numberDialog: AARuleActivity.ActionNumberDialog,
    private val context: Context,
    private val timeout: AppCompatEditText,
    private val actions: List<AAData.Action>,
    private val error: TextView
) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        number.selectAll()
        number.requestFocus()

        numberDialog.btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        numberDialog.btnOk?.setOnClickListener {
            val numberString = number.text.toString()

            // A number is valid if isPhoneNumber accepts it, or if it is 2 to 64 characters long
            // and isSipNumber accepts it.
            val numValid = numberString.isNotEmpty() &&
                    (numberString.isPhoneNumber() ||
                            numberString.length in 2..64 && numberString.isSipNumber())
            error.visibility = if (numValid) View.GONE else View.VISIBLE

            val timeoutString = timeout.text.toString()
            // An empty timeout is allowed; otherwise it must parse as an Int in 1..600, so "0" or
            // "601" keep the dialog open without showing any error label.
            val timeoutValid = timeoutString.isEmpty() || timeoutString.toIntOrNull().let {
                it != null && it in 1..600
            }

            // An empty timeout is sent as 0.
            if (numValid && timeoutValid) {
                dialog.dismiss()
                (numberDialog.activity as? AARuleActivity)?.setNumberAction(
                    numberString, timeoutString.toIntOrNull() ?: 0
                )
            }
        }
        numberDialog.btnOk?.setTextColor(
            ContextCompat.getColorStateList(
                context,
                R.color.accent_color
            )
        )
        val textChecker = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The same watcher serves both fields, so comparing the Editable picks out number
                // edits; only those hide the number error.
                if (number.text == s)
                    error.visibility = View.GONE
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs for edits in either field; for example " 5 " trims to "5", which keeps OK
                // disabled.
                numberDialog.btnOk?.isEnabled = (number.text?.trim()?.length ?: 0) >= 2

                // Commas and dots are dropped, so "1.5" becomes "15".
                val timeoutString = timeout.text?.toString()?.filter { it != ',' && it != '.' } ?: ""
                if (timeoutString.isNotBlank()) {
                    // Input that is not a number is cleared, numbers are clamped to 1..600
                    val newValue = timeoutString.toIntOrNull()?.limit(1, 600)?.toString() ?: ""
                    // The field is rewritten only when the result differs, for example "12,0"
                    // becomes "120". That rewrite fires this watcher again, where the values now
                    // match, so the loop stops.
                    if (newValue != timeout.text?.toString()) {
                        // Posting delays the change until the current watcher callback has
                        // returned, instead of editing the text from inside it.
                        timeout.post {
                            timeout.setText(newValue)
                            timeout.setSelection(newValue.length)
                        }
                    }
                }

            }
        }

        number.addTextChangedListener(textChecker)
        timeout.addTextChangedListener(textChecker)

        // Both fields read the first REDIRECT_TO_NUMBER action; a missing action or timeout leaves
        // the field empty.
        number.setText(actions.firstOrNull { it.type == AAData.ActionType.REDIRECT_TO_NUMBER }?.param ?: "")
        timeout.setText(actions.firstOrNull { it.type == AAData.ActionType.REDIRECT_TO_NUMBER }?.timeout?.toString() ?: "")
    }
}
