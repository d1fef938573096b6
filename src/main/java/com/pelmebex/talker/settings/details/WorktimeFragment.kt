/*
 * Settings page for a work-hours schedule made of an on/off switch, start and end times counted in
 * minutes since midnight, and seven working-day flags. The fragment edits a working copy in
 * worktimeSettings. Click handlers open child time and day pickers tagged with the companion
 * constants, and their results come back through onTimeSelected and onDaysPicked. Every change
 * goes through applyChanges, which saves and notifies the session only when the JSON form differs
 * from the stored worktime, then calls update to redraw the views.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.forEach
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSettingsWorktimeBinding
import com.pelmebex.talker.settings.MasterDetailSettings
import kotlinx.serialization.encodeToString
import ellevio.messenger.AppSettings
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.serialization.json
import ellevio.settings as konfigSettings
import ellevio.singletons.Clock
import ellevio.ui.dialogs.TimePickerFragment
import ellevio.ui.dialogs.logged
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.appendStyled
import ellevio.utils.createThemedYesNo
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class WorktimeFragment : SettingsPage(), TimePickerFragment.Listener {

    /**
     * Child-dialog tags; onTimeSelected reads the tag to decide whether a picked time is the start
     * or the end.
     */
    companion object {
        private const val PICKING_START = "pick1"
        private const val PICKING_END = "pick2"
        private const val PICKING_WORKDAYS = "pick3"
    }

    override val titleResId = R.string.navigation_worktime

    private val session: Session = injekt.get()
    private val profile: Profile = injekt.get()

    private var _fragmentView: FragmentSettingsWorktimeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _fragmentView!!

    /**
     * Working copy that is edited before saving; inflateSettings reloads it from settings.worktime
     * each time the views are built.
     */
    private var worktimeSettings = konfigSettings.appSettings.worktime

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentSettingsWorktimeBinding.inflate(inflater, container, false).also {
            rootView = it.root
        }
        val settings = binding.frame
        // Must run after _fragmentView is assigned, because inflateSettings and update read
        // binding.
        inflateSettings(settings)
        return _fragmentView?.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun inflateSettings(parent: ViewGroup) {
        parent.adjustSystemInsets(bottom = true)

        worktimeSettings = settings.worktime

        binding.worktimeEnabled.onChanged { _, state ->
            worktimeSettings = worktimeSettings.copy(enabled = state)
            applyChanges()
        }

        binding.startTime.setOnClickOnceListener {
            // Splits stored minutes for the picker, e.g. startMinutes 570 gives hour 9 and minute
            // 30.
            val hour = worktimeSettings.startMinutes / 60
            val minute = worktimeSettings.startMinutes % 60
            TimePickerFragment.new(hour, minute, R.string.action_ok)
                .show(childFragmentManager, PICKING_START)
        }
        binding.endTime.setOnClickOnceListener {
            val hour = worktimeSettings.endMinutes / 60
            val minute = worktimeSettings.endMinutes % 60
            TimePickerFragment.new(hour, minute, R.string.action_ok)
                .show(childFragmentManager, PICKING_END)
        }

        binding.workDays.setOnClickOnceListener {
            // The picker stores its own copy of the array, so unchecking boxes does not touch
            // worktimeSettings until OK is pressed.
            DaysPickerFragment.new_(worktimeSettings.workingDays)
                .show(childFragmentManager, PICKING_WORKDAYS)
        }

        binding.worktimeHint.setText(
            if (profile.permissions.chatAccess) {
                R.string.worktime_hint
            } else {
                R.string.worktime_hint_nochats
            }
        )

        update()
    }

    override fun onTimeSelected(tag: String?, hourOfDay: Int, minute: Int) {
        // Back to minutes since midnight, e.g. 17:45 gives 1065.
        val newTime = (hourOfDay * 60) + minute
        // A start equal to the end would make an empty interval, so it is rejected instead of
        // saved. Dismissing the message reopens the same picker at the rejected time so the user
        // can choose again.
        if (
            (tag == PICKING_START && worktimeSettings.endMinutes == newTime)
            || (tag == PICKING_END && worktimeSettings.startMinutes == newTime)
        ) {
            AlertDialog.Builder(requireContext())
                .logged
                .setMessage(R.string.time_interval_is_empty)
                .setPositiveButton(R.string.btn_ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    TimePickerFragment.new(hourOfDay, minute, R.string.action_ok)
                        .show(childFragmentManager, tag ?: PICKING_START)
                }
                .createThemedYesNo()
                .show()
            return
        }

        // An unknown tag returns without saving or redrawing.
        when (tag) {
            PICKING_START -> worktimeSettings = worktimeSettings.copy(startMinutes = newTime)
            PICKING_END -> worktimeSettings = worktimeSettings.copy(endMinutes = newTime)
            else -> return
        }

        applyChanges()
    }

    private fun update() {
        // Later code indexes days 0 to 6, so any array not of length seven is replaced by the
        // defaults. This replacement is only in memory until a later applyChanges saves it.
        if (worktimeSettings.workingDays.size != 7) {
            worktimeSettings = worktimeSettings.copy(workingDays = AppSettings.Worktime.DEFAULT_DAYS)
        }

        val enabled = worktimeSettings.enabled
        binding.worktimeEnabled.state = enabled
        binding.worktimeEnabled.titleResource = (
            if (enabled) R.string.worktime_on else R.string.worktime_off
        )
        // Visibility follows the switch state set just above.
        binding.worktimeSettings.isVisible = binding.worktimeEnabled.state

        val startMinutes = worktimeSettings.startMinutes
        val endMinutes = worktimeSettings.endMinutes

        // Minutes become milliseconds (540 gives 32,400,000) and pass through Clock.localToUtc
        // before formatting.
        binding.startTimeValue.text =
            Clock.formatTime(Clock.localToUtc(startMinutes * 60L * 1000L))

        val endTimeText = Clock.formatTime(Clock.localToUtc(endMinutes * 60L * 1000L))
        // An end earlier than the start means the interval crosses midnight. For example, start
        // 1320 (22:00) and end 360 (06:00) shows the end time with a next-day subtext line.
        binding.endTimeValue.text = if (endMinutes < startMinutes) {
            SpannableStringBuilder(endTimeText)
                .appendStyled(requireContext(), "\n", R.style.ListSubtextStyle)
                .appendStyled(requireContext(), R.string.next_day, R.style.ListSubtextStyle)
        } else {
            endTimeText
        }

        val workDays = worktimeSettings.workingDays
        // Index 0 is Monday and index 6 is Sunday, matching the name order below. The three preset
        // patterns get a single label; any other pattern is spelled out.
        binding.workDaysValue.text = when {
            workDays.contentEquals(booleanArrayOf(true, true, true, true, true, false, false)) -> {
                resources.getString(R.string.worktime_weekdays)
            }
            workDays.contentEquals(booleanArrayOf(false, false, false, false, false, true, true)) -> {
                resources.getString(R.string.worktime_weekend)
            }
            workDays.contentEquals(booleanArrayOf(true, true, true, true, true, true, true)) -> {
                resources.getString(R.string.worktime_alldays)
            }
            else -> {
                // Lists the checked days in week order, e.g. flags for only Monday and Wednesday
                // produce "Monday, Wednesday" in the localized names.
                buildString {
                    appendWithCommaIf(workDays[0], R.string.worktime_monday)
                    appendWithCommaIf(workDays[1], R.string.worktime_tuesday)
                    appendWithCommaIf(workDays[2], R.string.worktime_wednesday)
                    appendWithCommaIf(workDays[3], R.string.worktime_thursday)
                    appendWithCommaIf(workDays[4], R.string.worktime_friday)
                    appendWithCommaIf(workDays[5], R.string.worktime_saturday)
                    appendWithCommaIf(workDays[6], R.string.worktime_sunday)
                }
            }
        }
    }

    private fun applyChanges() {
        // Outside a MasterDetailSettings activity nothing is saved, and update is skipped as well.
        val masterSettings = activity as? MasterDetailSettings ?: return

        // Comparing the encoded JSON compares the day flags by content rather than by array
        // identity, so an unchanged selection does not trigger a save.
        if (json.encodeToString(worktimeSettings) != json.encodeToString(konfigSettings.appSettings.worktime)) {
            // The settings are written and saved before the session is told about the new
            // schedule.
            settings.worktime = worktimeSettings
            masterSettings.saveSettings(false)

            session.changeWorktime(
                worktimeSettings.enabled,
                worktimeSettings.startMinutes,
                worktimeSettings.endMinutes,
                worktimeSettings.workingDays
            )
        }

        update()
    }

    /**
     * Called from DaysPickerFragment's OK button through parentFragment.
     */
    private fun onDaysPicked(days: BooleanArray) {
        worktimeSettings = worktimeSettings.copy(workingDays = days)
        applyChanges()
    }

    /**
     * Puts a separator only before names that follow an earlier one, so the result never starts
     * with a comma.
     */
    private fun StringBuilder.appendWithCommaIf(flag: Boolean, @StringRes nameResId: Int): StringBuilder {
        if (flag) {
            if (isNotEmpty()) {
                append(", ")
            }
            append(resources.getString(nameResId))
        }
        return this
    }

    /**
     * Dialog with one CheckBox per weekday inside listGroup; it reads the flags from its arguments
     * and returns the edited array to the parent on OK.
     */
    class DaysPickerFragment : DialogFragment() {

        private val profile: Profile = injekt.get()

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            // Creates empty arguments when none were set, so the day lookup below falls back to an
            // empty array.
            val args = arguments ?: Bundle().also { arguments = it }

            val view = View.inflate(context, R.layout.view_days_selection, null)
            val listGroupView = view.findViewById<ViewGroup>(R.id.listGroup)!!
            val hintView = view.findViewById<TextView>(R.id.worktimeHint)!!

            val days = args.getBooleanArray(ARG_DAYS) ?: BooleanArray(0)

            hintView.setText(
                if (profile.permissions.chatAccess) {
                    R.string.worktime_hint
                } else {
                    R.string.worktime_hint_nochats
                }
            )

            // CheckBoxes are matched to days in the order they appear, and other children are
            // skipped. The loop stops once every day has been assigned.
            var n = 0
            for (i in 0 until listGroupView.childCount) {
                val child = listGroupView.getChildAt(i)
                if (child is CheckBox) {
                    // The listener is attached before isChecked is set, so the initial assignment
                    // also runs protectLastChecked. If only one day starts checked, that box opens
                    // disabled.
                    child.setOnCheckedChangeListener { buttonView, _ ->
                        protectLastChecked(buttonView.parent as? ViewGroup)
                    }
                    child.isChecked = days[n++]
                    if (n >= days.size) {
                        break
                    }
                }
            }

            return AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { dialog, _ ->
                    var index = 0
                    // Writes the checkbox states back into the dialog's own array, using the same
                    // order as the loading loop, then hands that array to the parent.
                    for (i in 0 until listGroupView.childCount) {
                        val child = listGroupView.getChildAt(i)
                        if (child is CheckBox) {
                            days[index++] = child.isChecked
                            if (index >= days.size) {
                                break
                            }
                        }
                    }
                    (parentFragment as? WorktimeFragment)?.onDaysPicked(days)
                    dialog.dismiss()
                }
                .createThemedYesNo()
        }

        // Keeps at least one day selected by disabling the only checked box.
        private fun protectLastChecked(listGroup: ViewGroup?) {
            if (listGroup == null) {
                return
            }
            var count = 0
            var lastChecked: CheckBox? = null
            listGroup.forEach {
                if (it is CheckBox) {
                    if (it.isChecked) {
                        count++
                        lastChecked = it
                    }
                    // Every box is re-enabled on each pass, so a box locked earlier unlocks as
                    // soon as a second box is checked.
                    it.isEnabled = true
                }
            }
            // Locks the last checked box only when exactly one box is checked; with none checked,
            // nothing is disabled.
            if (count == 1) {
                lastChecked?.isEnabled = false
            }
        }

        companion object {
            private const val ARG_DAYS = "arg1"

            fun new_(days: BooleanArray): DaysPickerFragment = DaysPickerFragment().apply {
                arguments = Bundle().apply {
                    // Copies the caller's array, so edits in the dialog never reach it until
                    // onDaysPicked replaces the working copy.
                    putBooleanArray(ARG_DAYS, days.copyOf())
                }
            }
        }
    }
}
