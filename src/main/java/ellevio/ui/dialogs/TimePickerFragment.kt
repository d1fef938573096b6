/*
 * Provides a time picker dialog fragment that delivers the chosen time through Listener, to the
 * hosting activity or, failing that, to the parent fragment. new() stores the hour, the minute and
 * an optional positive-button label in the arguments, and onCreateDialog builds the picker from
 * them. onConfigurationChanged writes the current picker time back into the arguments and shows
 * the fragment again, so the new dialog starts from that time.
 */
package ellevio.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import ellevio.utils.compatHour
import ellevio.utils.compatMinute

open class TimePickerFragment: DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * The tag lets one host tell several pickers apart.
     */
    interface Listener {
        fun onTimeSelected(tag: String?, hourOfDay: Int, minute: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Ensures the arguments exist, so the writes in onConfigurationChanged are not lost on a
        // null bundle.
        if (arguments == null) arguments = Bundle()
        val arguments = arguments!!
        val context = requireContext()
        val hour = arguments.getInt(ARG_HOUR)
        val minute = arguments.getInt(ARG_MINUTE)
        // This is 0 when no label was given, and the show listener then keeps the default text.
        val positiveText = arguments.getInt(ARG_POSITIVE_BTN_TEXT)

        val dialog = TimePickerDialog(
            context, R.style.LightDialogTheme,
            this, hour, minute, DateFormat.is24HourFormat(context)
        )

        // The buttons exist only once the dialog is shown, so they are styled here.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorTextAccent))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorTextAccent))
            if (positiveText != 0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(positiveText)
        }

        return dialog
    }

    /**
     * The activity takes precedence; if neither host implements Listener, the time is dropped.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        ((activity as? Listener) ?: (parentFragment as? Listener))?.onTimeSelected(tag, hourOfDay, minute)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A fragment that is not added has no manager to show itself through again.
        if (!isAdded) return

        // Remember the picked time so the recreated dialog starts from it
        val timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android")
        val timePicker = (dialog as? AlertDialog)?.findViewById<TimePicker>(timePickerId)

        if (timePicker != null) {
            arguments?.putInt(ARG_HOUR, timePicker.compatHour)
            arguments?.putInt(ARG_MINUTE, timePicker.compatMinute)
        }

        val fm = parentFragmentManager
        // Captured before removal so the re-shown fragment keeps the same tag for Listener
        // callbacks.
        val tag = tag
        // commitNow removes the fragment synchronously, so show() adds it afresh and
        // onCreateDialog rebuilds from the updated arguments. For example, if 14:30 is picked and
        // the screen rotates, 14 and 30 are stored and the new dialog opens at 14:30.
        fm.beginTransaction().remove(this).commitNow()
        show(fm, tag)
    }

    companion object {
        const val ARG_HOUR = "arg1"
        const val ARG_MINUTE = "arg2"
        const val ARG_POSITIVE_BTN_TEXT = "arg3"
        /**
         * Passing 0 for positiveBtnTextId keeps the picker's default button label.
         */
        fun new(hour: Int, minute: Int, positiveBtnTextId: Int): TimePickerFragment {
            val fragment = TimePickerFragment()

            val args = Bundle()
            args.putInt(ARG_HOUR, hour)
            args.putInt(ARG_MINUTE, minute)
            args.putInt(ARG_POSITIVE_BTN_TEXT, positiveBtnTextId)
            fragment.arguments = args

            return fragment
        }

        private fun notifyPickedTime(fragment: TimePickerFragment, di: DialogInterface, which: Int) {
            val timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android")
            val timePicker = (di as? AlertDialog)?.findViewById<TimePicker>(timePickerId)
            if (timePicker != null) {
                timePicker.clearFocus()
                ((fragment.activity as? Listener) ?: (fragment.parentFragment as? Listener))?.onTimeSelected(fragment.tag, timePicker.compatHour, timePicker.compatMinute)
            }
        }

        private fun ignoreClick(di: DialogInterface, which: Int) {
            //nothing
        }
    }
}
