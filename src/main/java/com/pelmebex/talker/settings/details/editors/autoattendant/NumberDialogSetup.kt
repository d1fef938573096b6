/*
 * Configures the redirect-to-number dialog once it is shown. OK validates the number and the
 * optional timeout, then dismisses the dialog and calls setNumberAction only when both pass. The
 * OK button is kept on the owner so NumberChangeListener can enable it. Watchers are attached
 * before the fields are prefilled from the first REDIRECT_TO_NUMBER action.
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
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber

class NumberDialogSetup(private val number: AppCompatEditText, private val owner: AARuleActivity.ActionNumberDialog,
                        private val context: Context, private val timeout: AppCompatEditText,
                        private val actions: List<AAData.Action>, private val error: TextView): (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        number.selectAll()
        number.requestFocus()

        owner.btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        owner.btnOk?.setOnClickListener {
            val numberText = number.text.toString()
            // Because && binds tighter, a number is valid if isPhoneNumber accepts it, or if it is
            // 2 to 64 characters long and isSipNumber accepts it.
            val numberValid = numberText.isNotEmpty() && (numberText.isPhoneNumber() || (numberText.length in 2..64)
                    && numberText.isSipNumber())
            error.visibility = if (numberValid) View.GONE else View.VISIBLE

            val timeoutText = timeout.text.toString()
            // Only the number has an error label here. An empty timeout is valid and reaches
            // setNumberAction as 0, while "30" is passed as 30.
            val timeoutValid = timeoutText.isEmpty() || (timeoutText.toIntOrNull() ?: 0) in 1..600
            if (numberValid && timeoutValid) {
                dialog.dismiss()

                (owner.activity as? AARuleActivity)?.setNumberAction(numberText, timeoutText.toIntOrNull() ?: 0)
            }
        }

        owner.btnOk?.setTextColor(ContextCompat.getColorStateList(context, R.color.accent_color))

        val watcher = NumberChangeListener(number, error, owner, timeout)
        number.addTextChangedListener(watcher)
        timeout.addTextChangedListener(watcher)

        number.setText(actions.firstOrNull { it.type == AAData.ActionType.REDIRECT_TO_NUMBER }?.param ?: "")
        timeout.setText(actions.firstOrNull { it.type == AAData.ActionType.REDIRECT_TO_NUMBER }?.timeout?.toString() ?: "")
    }

}
