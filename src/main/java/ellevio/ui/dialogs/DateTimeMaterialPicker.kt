/*
 * Builds Material date pickers and adapts their selections to small listener interfaces. The range
 * picker starts with a given start and end pair and forwards both millisecond values unchanged.
 * The single-date picker blocks days before today and splits the chosen value into year, month and
 * day. Both functions return the built picker without showing it, so the caller must show it.
 */
package ellevio.ui.dialogs

import androidx.core.util.Pair
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.pelmebex.talker.R
import java.util.Calendar
import java.util.TimeZone

object DateTimeMaterialPicker {
    fun interface PickDatePeriodListener {
        fun onDateSelected(start: Long, end: Long)
    }
    fun pickDatePeriod(start: Long, end: Long, callback: PickDatePeriodListener): MaterialDatePicker<Pair<Long,Long>> {
        val picker = MaterialDatePicker.Builder.dateRangePicker().setTheme(R.style.ThemeOverlay_App_DatePicker).setSelection(Pair(start, end)).build()
        picker.addOnPositiveButtonClickListener { callback.onDateSelected(it.first, it.second) }
        return picker
    }

    fun interface PickDateListener {
        fun onDateSelected(year: Int, month: Int, dayOfMonth: Int)
    }
    fun pickDateFromNow(initialSelection: Long, callback: PickDateListener): MaterialDatePicker<Long> {
        val constraint = CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now()).build()
        val picker = MaterialDatePicker.Builder.datePicker().setCalendarConstraints(constraint).setTheme(R.style.ThemeOverlay_App_DatePicker).setSelection(initialSelection).build()
        picker.addOnPositiveButtonClickListener { selection ->
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = selection
            callback.onDateSelected(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
        }
        return picker
    }

    interface PickTimeListener {

        fun onTimeSelected(hourOfDay: Int, minute: Int)
    }
}
