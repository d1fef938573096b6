/*
 * Prepares the timeout edit dialog once it is shown. It focuses and preselects the field, takes
 * over the positive button's click so the dialog closes only for an integer from 0 to 100, and
 * tints that button. It then attaches a ValueTextWatcher and fills the field with the rule's
 * current noAnswerTimeout. The button is stored on timeoutDialog so the watcher can enable or
 * disable it.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R

class TimeoutDialogSetup(
    private val value: AppCompatEditText,
    private val timeoutDialog: AARuleActivity.TimeoutDialog,
    private val context: Context
) : (AlertDialog) -> Unit {

    override fun invoke(dialog: AlertDialog) {
        value.selectAll()
        value.requestFocus()

        // intercept ok button click
        timeoutDialog.btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            // Our own listener replaces the default dismissing one, so invalid input such as "101"
            // or "abc" leaves the dialog open.
            setOnClickListener {
                // verify value
                val intValue = value.text.toString().toIntOrNull() ?: return@setOnClickListener
                if (intValue < 0 || intValue >= 101) return@setOnClickListener

                // all ok
                dialog.dismiss()
                (timeoutDialog.activity as? AARuleActivity)?.setTimeout(value.text.toString().toIntOrNull())
            }
        }

        // update our button
        timeoutDialog.btnOk?.setTextColor(ContextCompat.getColorStateList(context, R.color.accent_color))

        // add rules for dialog
        value.addTextChangedListener(ValueTextWatcher(value, timeoutDialog))
        value.setText((timeoutDialog.activity as AARuleActivity).rule.noAnswerTimeout.toString())
        value.selectAll()
    }
}
