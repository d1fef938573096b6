/*
 * Extension helpers that build platform date and time picker dialogs and adapt their listeners to
 * plain Kotlin lambdas. The Activity shortcuts hand their arguments to wrapper classes. The
 * Context builders create themed platform dialogs whose set listeners forward hour and minute, or
 * year, month and day.
 */
package ellevio.ui.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import ellevio.utils.compatHour
import ellevio.utils.compatMinute

fun Activity.datePicker(year: Int, month: Int, day: Int, minDate: Long? = null, onDateSelected: (Int, Int, Int) -> Unit) = DatePickerDialogWrapper(this, year, month, day, minDate, onDateSelected)
fun Activity.timePicker(hour: Int, minute: Int, onTimeSelected: (Int, Int) -> Unit) = TimePickerDialogWrapper(this, hour, minute, onTimeSelected)

/**
 * Uses the device's 12 or 24 hour setting; positiveTitle is not read here.
 */
internal fun Context.createTimePickerDialog(positiveTitle: Int, initHour: Int, initMinute: Int, onTimeSelected: (Int, Int) -> Unit) = TimePickerDialog(this,
        R.style.LightDialogTheme,
        TimePickerDialog.OnTimeSetListener { _, hour, minute -> onTimeSelected(hour, minute) },
        initHour, initMinute, DateFormat.is24HourFormat(this))

/**
 * Reads the time straight from the dialog's embedded TimePicker, found by its platform id. If the
 * cast or the lookup fails, the callback is never called.
 */
private fun onTimePickerPositive(onTimeSelected: (Int, Int) -> Unit, di: DialogInterface, which: Int) {
    // The platform time picker view is looked up by its system id
    val resources = Resources.getSystem()
    @Suppress("DiscouragedApi")
    val timePickerId = resources.getIdentifier("timePicker", "id", "android")
    (di as? AlertDialog)?.findViewById<TimePicker>(timePickerId)?.apply {
        // Clearing focus commits any number still being typed into the picker fields, so the
        // values read next include it.
        clearFocus()

        onTimeSelected(
            compatHour,
            compatMinute
        )
    }
}

fun Context.createDatePickerDialog(positiveTitle: Int, initYear: Int, initMonth: Int, initDayOfMonth: Int, onDateSelected: (Int, Int, Int) -> Unit): DatePickerDialog = DatePickerDialog(this,
        R.style.LightDialogTheme,
        DatePickerDialog.OnDateSetListener { _, y, m, d -> onDateSelected(y, m, d) },
        initYear, initMonth, initDayOfMonth)

/**
 * Reads the date from the dialog's own DatePicker; the month is zero-based, as in Calendar.
 */
private fun DatePickerDialog.onDatePickerPositive(onDateSelected: (Int, Int, Int) -> Unit, di: DialogInterface, which: Int) {
    // As with the time picker, clearing focus first commits a value still being edited.
    datePicker.clearFocus()
    onDateSelected(datePicker.year, datePicker.month, datePicker.dayOfMonth)
}

private fun onDatePickerNegative(di: DialogInterface, which: Int) {

}

private fun onTimePickerNegative(di: DialogInterface, which: Int) {

}
