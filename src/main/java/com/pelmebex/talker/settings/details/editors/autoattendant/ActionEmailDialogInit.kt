/*
 * Sets up the email-action dialog once it is shown. The positive button checks the typed address
 * and passes it to the owning AARuleActivity. A text watcher enables or disables that button and
 * hides the error label while the user types. The button is stored on emailDialog so the watcher
 * can reach it. The watcher is attached before the field is prefilled, so the prefilled value
 * already sets the button state.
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

internal class ActionEmailDialogInit(
    private val value: AppCompatEditText,
    private val emailDialog: AARuleActivity.ActionEmailDialog,
    private val context: Context,
    private val actions: List<AAData.Action>,
    private val error: TextView
) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        value.selectAll()
        value.requestFocus()

        emailDialog.btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        emailDialog.btnOk?.setOnClickListener {
            val email = value.text.toString()

            // An address is accepted only when it is non-empty, at most 200 characters long and
            // passes isEmail; otherwise the dialog stays open and the error label appears.
            if (email.isNotEmpty() && email.length <= 200 && email.isEmail()) {
                dialog.dismiss()
                (emailDialog.activity as? AARuleActivity)
                    ?.setEmailAction(email)
            } else
                error.visibility = View.VISIBLE
        }
        emailDialog.btnOk?.setTextColor(
            ContextCompat.getColorStateList(
                context,
                R.color.accent_color
            )
        )

        value.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Any non-empty text enables OK, so the length and format checks run only on
                    // click.
                    emailDialog.btnOk?.isEnabled = s.isNotEmpty()
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // INVISIBLE rather than GONE keeps the label's space in the layout.
                    error.visibility = View.INVISIBLE
                }
            }
        )

        // Prefills from the param of the first VOICE_MAIL action, or leaves the field empty if
        // there is none.
        value.setText(
            actions.firstOrNull { it.type == AAData.ActionType.VOICE_MAIL }?.param ?: ""
        )
    }

}
