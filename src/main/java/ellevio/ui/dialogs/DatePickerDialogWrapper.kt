/*
 * Wraps a DatePickerDialog that can be rebuilt after a configuration change while keeping the
 * picked date, the minimum date and the dismiss callback. The constructor builds the dialog and
 * sets the starting date. onDismiss and show return the wrapper for chaining.
 */
package ellevio.ui.dialogs

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface

import com.pelmebex.talker.R

class DatePickerDialogWrapper(
    val context: Context,
    year: Int, month: Int, dayOfMonth: Int,
    val minDate: Long?,
    val onDateSelected: (year: Int, month: Int, dayOfMonth: Int) -> Unit
) {
    /**
     * Stored so the callback can be attached again to each recreated dialog.
     */
    private var onDismissListener: (DialogInterface.() -> Unit)? = null
    private var dialog: DatePickerDialog

    init {
        dialog = createNewDialog()
        dialog.updateDate(year, month, dayOfMonth)
        if (minDate != null) {
            dialog.datePicker.minDate = minDate
        }
        dialog.setTitle(null)
    }

    fun onConfigurationChanged() {
        val yearMonthDay = dialog.onSaveInstanceState()
        // The listener is cleared before cancel, so tearing down the old dialog does not fire the
        // caller's dismiss callback.
        dialog.setOnDismissListener(null)
        dialog.cancel()
        dialog = createNewDialog()
        dialog.setOnDismissListener(onDismissListener?.let { listener -> DialogInterface.OnDismissListener { it.listener() } })
        // Restoring the saved state makes the new dialog show the date picked before the change.
        dialog.onRestoreInstanceState(yearMonthDay)
        dialog.show()
    }

    fun onDismiss(onDismiss: DialogInterface.() -> Unit): DatePickerDialogWrapper {
        onDismissListener = onDismiss
        dialog.setOnDismissListener(DialogInterface.OnDismissListener { it.onDismiss() })
        return this
    }

    fun show(): DatePickerDialogWrapper {
        dialog.show()
        return this
    }

    private fun createNewDialog(): DatePickerDialog {
        // The 1970-01-01 start is overwritten by updateDate in init or by the restored state.
        // Month 0 is January, because DatePicker months are zero-based.
        val dialog = context.createDatePickerDialog(R.string.action_ok, 1970, 0, 1, onDateSelected = { year, month, dayOfMonth ->
            onDateSelected(year, month, dayOfMonth)
        })
        if (minDate != null) {
            dialog.datePicker.minDate = minDate
        }
        return dialog.also { dialog.setTitle(null) }
    }
}
