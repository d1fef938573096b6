/*
 * Keeps a time picker dialog across configuration changes by rebuilding it from its saved state.
 * The time callback and any dismiss listener set through onDismiss carry over to each rebuilt
 * dialog.
 */
package ellevio.ui.dialogs

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import com.pelmebex.talker.R

class TimePickerDialogWrapper(val context: Context, hour: Int, minute: Int, private val onTimeSelected: (Int, Int) -> Unit) {
    /**
     * The factory builds the dialog at 0:00, so the requested time is applied here.
     */
    private var dialog = createNewDialog().apply {
        updateTime(hour, minute)
        setTitle(null)
    }
    /**
     * Stored so that every rebuilt dialog gets the same listener.
     */
    private var onDismissListener: ((DialogInterface) -> Unit)? = null

    fun onConfigurationChanged() {
        val state = dialog.onSaveInstanceState()
        // Detached before cancel so the caller's listener does not see this internal close.
        dialog.setOnDismissListener(null)
        dialog.cancel()
        dialog = createNewDialog()
        dialog.onRestoreInstanceState(state)
        dialog.setOnDismissListener(onDismissListener?.let { OnDismissListener(it) })
        dialog.show()
    }

    fun onDismiss(onDismiss: (DialogInterface) -> Unit): TimePickerDialogWrapper {
        onDismissListener = onDismiss
        dialog.setOnDismissListener(OnDismissListener(onDismiss))
        return this
    }

    fun show(): TimePickerDialogWrapper {
        dialog.show()
        return this
    }

    private fun createNewDialog(): TimePickerDialog = context.createTimePickerDialog(R.string.action_ok, 0, 0) { hour, minute -> onTimeSelected(hour, minute) }
}
