/*
 * Sets up the email action dialog once it is shown. The OK button is wired to validate the address
 * and hand it to the activity, and the field is prefilled. The button is stored on the owner so
 * EmailErrorWatcher can enable or disable it.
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

class EmailDialogSetup(private val value: AppCompatEditText, private val owner: AARuleActivity.ActionEmailDialog,
                       private val context: Context, private val actions: List<AAData.Action>, private val error: TextView) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        value.selectAll()
        value.requestFocus()

        owner.btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        owner.btnOk?.setOnClickListener {
            val v = value.text.toString()
            // Text that is empty, longer than 200 characters or rejected by isEmail keeps the
            // dialog open with the error label shown.
            if (v.isEmpty() || v.length > 200 || !v.isEmail()) {
                error.visibility = View.VISIBLE
            } else {
                dialog.dismiss()
                (owner.activity as? AARuleActivity)?.setEmailAction(v)
            }
        }

        owner.btnOk?.setTextColor(ContextCompat.getColorStateList(context, R.color.accent_color))

        // The watcher is attached before the prefill so the setText below runs it once, which
        // leaves OK enabled only when the prefilled text is non-empty.
        value.addTextChangedListener(EmailErrorWatcher(error, owner))
        value.setText(actions.firstOrNull { it.type == AAData.ActionType.VOICE_MAIL }?.param ?: "")
    }
}
