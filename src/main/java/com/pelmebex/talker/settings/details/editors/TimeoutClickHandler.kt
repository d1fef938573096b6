/*
 * Opens a dialog for editing the calls receiver's timeout. A TimeoutTextWatcher filters typing
 * through validateTimeout. OK passes the validated number to onSelected and dismisses; cancel only
 * dismisses.
 */
package com.pelmebex.talker.settings.details.editors

import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.pelmebex.talker.R

import ellevio.ui.dsl.ValueOption
import ellevio.utils.createThemedYesNo

internal class TimeoutClickHandler(private val option: ValueOption, private val activity: CallsReceiverSettingsActivity,
                                   private val onSelected: (option: ValueOption, value: Int) -> Unit) : (ValueOption) -> Unit {
    override fun invoke(it: ValueOption) {
        val container = View.inflate(option.context, R.layout.view_options_call_receiver_timeout, null)
        val valueEdit = container.findViewById<EditText>(R.id.value)
        val oldValue = activity.callsReceiver.timeout
        // A stored timeout of 0 starts the field at 120; any other value is shown as is.
        valueEdit.setText((if (oldValue == 0) 120 else oldValue).toString())
        valueEdit.addTextChangedListener(TimeoutTextWatcher(activity, valueEdit))
        // Input is validated again on OK, so text the watcher skips, such as an empty field, still
        // goes through validateTimeout.
        val dialog = AlertDialog.Builder(option.context).setView(container)
                .setNegativeButton(R.string.btn_cancel) { d, _ -> d.dismiss() }
                .setPositiveButton(R.string.btn_ok) { d, _ ->
                    onSelected(option, activity.validateTimeout(valueEdit.text.toString()))
                    d.dismiss()
                }.createThemedYesNo(valueEdit)
        dialog.show()
    }
}
