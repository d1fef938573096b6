/*
 * A dialog that asks for a non-blank name, prefills it from its arguments, and reports the result
 * to the hosting activity if that activity implements Listener. onCreateDialog inflates the editor
 * and attaches a text watcher that re-runs validate on every edit. The OK button is only fetched
 * inside the createThemedYesNo callback. Because validate reads the lateinit ok field, it must not
 * run before that callback has assigned it.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import ellevio.utils.createThemedYesNo

class NameDialog: DialogFragment() {
    companion object {
        private const val ARG_NAME = "arg1"

        /**
         * Stores the initial name in the arguments bundle so the dialog can read it back in
         * onCreateDialog; a null name is stored as is.
         */
        fun new(name: String?): NameDialog {
            val dialog = NameDialog()
            val args = Bundle()
            args.putString(ARG_NAME, name)
            dialog.arguments = args

            return dialog
        }
    }

    private lateinit var name: AppCompatEditText
    private lateinit var ok: Button

    /**
     * The OK button is enabled only if the text has a non-whitespace character, so "  " leaves it
     * disabled.
     */
    private fun validate() {
        val s = name.text?.toString() ?: ""
        ok.isEnabled = s.isNotBlank()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val name = arguments?.getString(ARG_NAME)
        val v: ViewGroup = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_name, null) as ViewGroup
        this.name = v.findViewById(R.id.name)
        // The initial name is used as both the text and the hint, so clearing the field still
        // shows it greyed out.
        this.name.setText(name)
        this.name.hint = name
        val dialog = this
        this.name.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {
                dialog.validate()
            }
        })

        val dlg = AlertDialog.Builder(context)
            .setView(v)
            .setNegativeButton(R.string.btn_cancel) { x, i ->
                x.dismiss()
                (dialog.activity as? Listener)?.onNameCancel()
            }
            .setPositiveButton(R.string.btn_ok) {x, i ->}
            .createThemedYesNo { alert ->
                this.name.selectAll()
                // Selecting all of the text first lets the first keystroke replace the prefilled
                // name.
                this.name.requestFocus()

                this.ok = alert.getButton(DialogInterface.BUTTON_POSITIVE)
                // Replacing the button's click listener bypasses the dialog's automatic dismiss,
                // so a blank name keeps the dialog open instead of closing it.
                this.ok.setOnClickListener {
                    val name = this.name.text?.toString() ?: ""
                    if (name.isNotBlank()) {
                        alert.dismiss()
                        (dialog.activity as? Listener)?.onNameEntered(name)
                    }
                }
                this.ok.setTextColor(ContextCompat.getColorStateList(context, R.color.accent_color))

                // The text was set before the watcher was attached, so nothing has validated it
                // yet; this sets the initial enabled state.
                validate()
            }

        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return dlg
    }

    /**
     * Only the Cancel button reports onNameCancel, and only OK with non-blank text reports
     * onNameEntered; other ways of dismissing report neither.
     */
    interface Listener {
        fun onNameEntered(name: String)
        fun onNameCancel()
    }
}
