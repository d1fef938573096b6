/*
 * Lets the user open one document through the system picker, checks its size against a filter
 * passed in the launching intent, and can then ask whether to send it now or at a chosen date and
 * time. Control runs from pickFile through onActivityResult2 and onPickUri. It either finishes at
 * once or moves through the schedule dialog, the date picker and the time fragment, each step
 * handing off to the next. The picked URI, mode and time are shared across these steps and saved
 * in the instance state, so a recreated activity resumes the flow instead of reopening the picker.
 * The nested dialogs call back into the activity by casting their host, so they only work when
 * shown from this activity.
 */
package com.pelmebex.talker.pick

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.DateTimeMaterialPicker
import ellevio.ui.dialogs.TimePickerFragment
import ellevio.ui.dialogs.getLogged
import ellevio.utils.ActivityWithResult
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.getInputStreamSize
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler
import java.util.Calendar
import java.util.Locale

class FilePickerActivity : ActivityWithResult(), TimePickerFragment.Listener {

    /**
     * URI string of the accepted file; it stays null until the size checks pass, and it is cleared
     * again when scheduling is cancelled, which turns the result into a cancel.
     */
    private var picked: String? = null
    /**
     * Zero until a schedule option is chosen; after that it holds the string resource id of the
     * chosen option.
     */
    private var pickedMode: Int = 0
    private var pickedTime: Calendar = Calendar.getInstance()

    private lateinit var fileFilter: FilePicker.FileListFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exit that does not go through finishWithResult, such as the back button, reports a
        // cancel.
        setResult(AppCompatActivity.RESULT_CANCELED)

        // The filter is expected inside a bundle extra under the same key; if it is missing, the
        // !! throws and the activity crashes on start.
        fileFilter = intent.getBundleExtra(ARG_FILTER)?.let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                it.getSerializable(ARG_FILTER) as? FilePicker.FileListFilter
            } else it.getSerializable(ARG_FILTER, FilePicker.FileListFilter::class.java)
        }!!
        // The picker is launched only on a fresh start; after recreation the saved state is
        // restored and the pending result or dialog continues the flow.
        if (null != savedInstanceState) {
            picked = savedInstanceState.getString(STATE_PICKED_FILE)
            pickedMode = savedInstanceState.getInt(STATE_PICKED_MODE)
            pickedTime.timeInMillis = savedInstanceState.getLong(STATE_PICKED_TIME)
        } else pickFile()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(STATE_PICKED_FILE, picked)
        outState.putInt(STATE_PICKED_MODE, pickedMode)
        outState.putLong(STATE_PICKED_TIME, pickedTime.timeInMillis)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that reaches a recreated instance comes with -1, as the request code is not
        // kept across recreation; PICK_FILE is the only request made here.
        if (PICK_FILE == requestCode || -1 == requestCode) {
            // A cancelled pick finishes with picked still null, so the caller receives
            // RESULT_CANCELED.
            if (AppCompatActivity.RESULT_OK == resultCode) {
                data?.data?.let {
                    onPickUri(it)
                    return
                }
            } else finishWithResult()
        }
    }

    private fun pickFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"

        val exts: Array<String> = fileFilter.fileExtensionFilter ?: arrayOf()
        if (exts.isNotEmpty()) {
            val mime = MimeTypeMap.getSingleton()
            val type2s = exts.mapNotNull {
                it.lowercase(Locale.ROOT).let { mime.getMimeTypeFromExtension(it) }
            }.toTypedArray()

            if (type2s.isNotEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, type2s)
        }
        startActivityForResult2(intent, PICK_FILE)
    }

    private fun onPickUri(uri: Uri) {
        if (isFinishing) return

        // Keeps read access to the document after this activity finishes, so the caller can still
        // open the returned URI.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val maxSize = fileFilter.fileMaxSize ?: Long.MAX_VALUE
        // A size of 0 shows the empty-file message, sizes from 1 to maxSize are accepted, and
        // anything else shows the too-large message. For example, a limit of 10485760 bytes is
        // shown as 10, and since the division is whole-number, 15728639 bytes is shown as 14.
        when (val fileLength = getInputStreamSize(uri)) {
            0L -> {
                TooLargeFileDialog.new_(getString(R.string.file_picker_is_empty))
                    .let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
                // picked stays null here, so nothing is returned for the rejected file.
                return
            }
            in 1..maxSize -> {}
            else -> {
                val message = getString(fileFilter.fileTooLargeMessage, fileFilter.fileMaxSize!! / 1024 / 1024)
                TooLargeFileDialog.new_(message)
                    .let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
                return
            }
        }

        picked = uri.toString()

        // Only the presence of the extra matters. The short delay lets the dialog or picker click
        // settle before the activity finishes.
        if (intent.hasExtra(ARG_PICK_SCHEDULE)) {
            ScheduleDialog().let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
        } else uiHandler.postDelayed({ finishWithResult() }, HANDLE_CLICK_DELAY)
    }

    private fun onScheduleModePicked(mode: Int) {
        if (isFinishing) return

        pickedMode = mode
        // Resetting to now means "immediately" returns the current time as the schedule time.
        pickedTime = Calendar.getInstance()
        when (mode) {
            R.string.fax_immediately -> uiHandler.postDelayed({ finishWithResult() }, HANDLE_CLICK_DELAY)
            R.string.fax_schedule -> {
                val now = Clock.local()
                val today = Clock.startOfTheDay(now)

                // Both cancelling and the negative button drop the picked file, so backing out of
                // scheduling cancels the whole pick.
                val picker = DateTimeMaterialPicker.pickDateFromNow(today) {
                        year, month, day -> onDateSelected(year, month, day)
                }
                picker.addOnCancelListener              { onScheduleCancelled() }
                picker.addOnNegativeButtonClickListener { onScheduleCancelled() }

                (picker as DialogFragment).let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
            }
        }
    }

    private fun onScheduleCancelled() {
        picked = null
        finishWithResult()
    }

    private fun onDateSelected(year: Int, month: Int, dayOfMonth: Int) {
        if (isFinishing) return

        // Only the date fields are set, so hour, minute and seconds keep their current values
        // until onTimeSelected overwrites hour and minute.
        pickedTime = Calendar.getInstance().also { it.set(year, month, dayOfMonth) }
        TimeFragment.new_().let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
    }

    /**
     * Example: at 14:30, choosing today at 09:00 gives a time in the past, so the result becomes
     * the current instant.
     */
    override fun onTimeSelected(tag: String?, hourOfDay: Int, minute: Int) {
        if (isFinishing) return

        val now = Calendar.getInstance()

        pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
        pickedTime.set(Calendar.MINUTE, minute)

        // a time in the past is moved up to now
        if (pickedTime.timeInMillis < now.timeInMillis) pickedTime.timeInMillis = now.timeInMillis
        uiHandler.postDelayed({ finishWithResult() }, HANDLE_CLICK_DELAY)
    }

    /**
     * On success, the result carries the URI string, the mode (0 when no schedule was asked for)
     * and the time in epoch milliseconds.
     */
    private fun finishWithResult() {
        Log.p(TAG, "#ft file picked - $picked")
        if (pickedMode > 0) Log.d(TAG, "#datetime picked mode = $pickedMode, datetime = $pickedTime (${Clock.logTimeStamp(pickedTime.timeInMillis)} UTC)")

        if (null == picked) {
            setResult(AppCompatActivity.RESULT_CANCELED)
        } else {
            setResult(AppCompatActivity.RESULT_OK,
                Intent()
                    .putExtra(RESULT_FILE_PATH     , picked)
                    .putExtra(RESULT_SCHEDULE_MODE , pickedMode)
                    .putExtra(RESULT_SCHEDULE_TIME , pickedTime.timeInMillis))
        }
        finish()
    }

    companion object {
        /**
         * Extra keys the caller must use when starting this activity.
         */
        const val ARG_FILTER = "arg2"
        const val ARG_PICK_SCHEDULE = "arg3"

        const val RESULT_FILE_PATH = "result_file_path"
        const val RESULT_SCHEDULE_MODE = "result_schedule_mode"
        const val RESULT_SCHEDULE_TIME = "result_schedule_time"

        private const val PICK_FILE = 2

        private const val STATE_PICKED_FILE = "state_picked_file"
        private const val STATE_PICKED_MODE = "state_picked_mode"
        private const val STATE_PICKED_TIME = "state_picked_time"

        private const val HANDLE_CLICK_DELAY = 150L
    }

    /**
     * Shows one message with an OK button and is used for both the empty-file and too-large cases.
     * The message travels in the arguments so it survives recreation.
     */
    class TooLargeFileDialog: DialogFragment() {
        companion object {
            private const val ARG_MESSAGE = "arg1"

            fun new_(message: String) = TooLargeFileDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Missing arguments produce an empty message instead of a crash.
            if (arguments == null) arguments = Bundle()
            val message: String? = arguments!!.getString(ARG_MESSAGE, "")

            return AlertDialog.Builder(requireContext()).getLogged()
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok) { di, _ -> di.dismiss() }
                .createThemedYesNo()
        }
    }

    class ScheduleDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The item index from the click selects from this same array, so the labels and the
            // mode ids must stay in the same order.
            val modes = intArrayOf(R.string.fax_immediately, R.string.fax_schedule)
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.fax_schedule_title)
                .setItems(modes.map { getString(it) }.toTypedArray()) { _, which ->
                    (activity as FilePickerActivity).onScheduleModePicked(modes[which])
                }.create()
        }

        /**
         * Dismissing the list without choosing an option cancels the pick.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            (activity as FilePickerActivity).onScheduleCancelled()
        }
    }

    class TimeFragment : TimePickerFragment() {

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            (activity as FilePickerActivity).onScheduleCancelled()
        }

        companion object {

            /**
             * Starts the picker at the current hour and minute and passes a send-label resource
             * under the third key.
             */
            fun new_(): TimeFragment {
                val c: Calendar = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)

                return TimeFragment().apply {
                    arguments = Bundle().apply {
                        putInt("arg1", hour)
                        putInt("arg2", min)
                        putInt("arg3", R.string.action_send)
                    }
                }
            }
        }
    }
}
