/*
 * Edits one auto-attendant rule schedule and returns it as JSON to the caller. The schedule
 * arrives as JSON in an intent extra and is decoded into the `schedule` field. Every handler then
 * replaces or mutates that field, and the days adapter reads it directly. The screen has an on/off
 * switch, start and end date-time pickers that keep start no later than end, and a list of day
 * items. Day items are added or edited in AARuleScheduleDayActivity and merged back in
 * onActivityResult2, and deletions go through a confirm dialog. Back and home encode the current
 * schedule with RESULT_OK; every other exit leaves RESULT_CANCELED.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.config.BuildType
import ellevio.mango.AutoAttendant.AAData
import ellevio.mango.AutoAttendant.AAData.Schedule
import ellevio.mango.AutoAttendant.AAMutableData
import ellevio.mango.AutoAttendant.toItem
import ellevio.mango.AutoAttendant.toScheduleItem
import ellevio.messenger.AADate
import ellevio.messenger.AADateTime
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.serialization.scheduleJson
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.DatePickerDialogWrapper
import ellevio.ui.dialogs.TimePickerDialogWrapper
import ellevio.ui.dialogs.datePicker
import ellevio.ui.dialogs.getLogged
import ellevio.ui.dialogs.timePicker
import ellevio.ui.dsl.HorizontalPairOption
import ellevio.ui.dsl.SeparatorActionOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.wrapContent
import ellevio.utils.ActivityWithResult
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getToolbar
import ellevio.utils.showWhenResumed
import java.util.Calendar

class AARuleScheduleActivity : ActivityWithResult() {
    companion object {
        /**
         * Add and edit requests get identical handling; only the position extra in the result
         * tells an append from a replacement.
         */
        private const val ADD_DAY_REQUEST = 1
        private const val EDIT_DAY_REQUEST = 2

        /**
         * The same key carries the schedule JSON in both directions, and in day-editor results it
         * carries the item position as an Int.
         */
        const val ARG_SCHEDULE = "arg1"

        /**
         * A null schedule is sent as the encoded EMPTY value, so the activity always receives a
         * non-empty extra.
         */
        fun show(activity: ActivityWithResult, requestId: Int, schedule: AAMutableData.Schedule?) {
            val intent = Intent(activity, AARuleScheduleActivity::class.java)
                .putExtra(ARG_SCHEDULE, scheduleJson.encodeToString(schedule ?: AAMutableData.Schedule.EMPTY))
            activity.startActivityForResult2(intent, requestId)
        }
    }

    /**
     * Stays EMPTY when the extra is missing, empty, undecodable or decodes to JSON null.
     */
    private var schedule: AAMutableData.Schedule = AAMutableData.Schedule.EMPTY

    private lateinit var daysView: RecyclerView
    /**
     * Created with the activity; it holds no copy of the items and reads schedule.items on every
     * call.
     */
    private val daysAdapter = DaysAdapter()

    /**
     * Set by a long press and read when the confirm dialog's delete button calls onDayItemDelete.
     */
    private var dayItemToDelete: Schedule.Item? = null

    /**
     * Captured once when the activity is constructed, so the fallback start and end do not move
     * while the screen stays open.
     */
    private val startTime: Long = Clock.utc()

    private val nonnullDateTimeStart: AADateTime
        get() = schedule.from ?: AADateTime(startTime)

    // Without an explicit end the period lasts one day from the start
    private val nonnullDateTimeEnd: AADateTime
        get() = schedule.until ?: AADateTime(startTime + 1 * 24 * 3600 * 1_000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the default result, so finishing by any path other than saveAndFinish reports a
        // cancel.
        setResult(Activity.RESULT_CANCELED)

        // Any failure in this chain falls through to the elvis and keeps the EMPTY default.
        schedule = intent.getStringExtra(ARG_SCHEDULE)?.takeIf { it.isNotEmpty() }?.let {
            try {
                scheduleJson.decodeFromString<AAMutableData.Schedule?>(it)
            } catch (e: Exception) {
                Log.w(AAMutableData.Schedule::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        } ?: schedule
        // The views read `schedule` while they are built, so they must be inflated after decoding.
        inflate()

        // Pressing back saves the edits instead of discarding them.
        getToolbar(this)?.let { toolbar: Toolbar ->
            toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    saveAndFinish()
                }
            })
        }

        supportActionBar?.setTitle(R.string.autoattendant_rule_schedule)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button saves the same way as back.
            android.R.id.home -> {
                saveAndFinish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Encodes the schedule even when nothing was changed, so the caller always gets RESULT_OK from
     * this path.
     */
    private fun saveAndFinish() {
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(ARG_SCHEDULE, scheduleJson.encodeToString(schedule))
        )
        finish()
    }

    /**
     * Only the pickers tracked in the two dialog fields are told about the new configuration,
     * because no other open picker is stored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        datePickerDialog?.onConfigurationChanged()
        timePickerDialog?.onConfigurationChanged()
    }

    private fun inflate() {
        // statusStyle is fixed to light, and the same value is passed to adjustActivityInsets at
        // the end of this method.
        val statusStyle = StatusStyle.light
        val layout = layoutInflater.inflate(
            when (statusStyle) {
                StatusStyle.light -> R.layout.view_toolbared_base_light
                else -> R.layout.view_toolbared_base_dark
            },
            null,
            false
        ) as LinearLayout
        setContentView(layout)

        val toolbar = layout.findViewById<Toolbar>(R.id.toolbar)
        toolbar.configureBackNavigation(this)

        val backgroundColor = ContextCompat.getColor(this, R.color.whiteBackground)
        layout.backgroundColor = backgroundColor

        // boundTo limits the scroll view's width using the two dimension resources, and the
        // gravity below centres it horizontally.
        val scrollView = BoundNestedScrollView(layout.context).apply {
            boundTo(
                resources.getDimensionPixelSize(R.dimen.large_bound_width),
                resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
            )
        }
        layout.addView(scrollView)

        val scrollViewParams = scrollView.layoutParams
        // The centring call depends on the LayoutParams type that addView created. Any unsupported
        // parent logs an assertion and breaks in debug builds.
        when (scrollViewParams) {
            is FrameLayout.LayoutParams -> scrollViewParams.gravity = Gravity.CENTER_HORIZONTAL
            is LinearLayout.LayoutParams -> scrollViewParams.gravity = Gravity.CENTER_HORIZONTAL
            is RelativeLayout.LayoutParams -> scrollViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            else -> {
                Log.wtf("assert", "Unsupported ViewGroup" + "\n" + getCurrentStackTrace())
                breakInDebug()
            }
        }
        // Reassigning the params applies the changed gravity or rule.
        scrollView.layoutParams = scrollViewParams

        val scrollViewContents = LinearLayout(scrollView.context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // These are declared before the switch so that its listener can reach the options created
        // after it.
        var scheduleStartOption: HorizontalPairOption? = null
        var scheduleEndOption: HorizontalPairOption? = null

        scrollViewContents.addView(
            SeparatorOption(scrollViewContents.context).apply {
                type = SeparatorOption.Type.NoSpacing
                thickness = context.dip(8)
            }
        )

        val enabledSwitchOption = SwitchOption(scrollViewContents.context).apply {
            titleResource = R.string.aa_schedule_period
            state = schedule.enabled
            dividerVisible = false
        }
        scrollViewContents.addView(enabledSwitchOption)
        // Enabling writes the fallback bounds into the schedule. For example, with from and until
        // both null it stores startTime and startTime plus one day. Start is set first, and its
        // clamp check reads the end value.
        enabledSwitchOption.onChanged { value ->
            schedule = schedule.copy(enabled = value)
            scheduleStartOption?.isEnabled = value
            scheduleEndOption?.isEnabled = value

            if (value) {
                setPeriodStart(scheduleEndOption, nonnullDateTimeStart)
                setPeriodEnd(scheduleStartOption, nonnullDateTimeEnd)
            }
        }

        val startOption = HorizontalPairOption(scrollViewContents.context).apply {
            dividerVisible = false
        }
        scrollViewContents.addView(startOption)
        // Each option gets the other option so that a clamp can also update the other option's
        // labels.
        scheduleStartOption = startOption.onScheduleRangeChanged(true) { scheduleOption, value ->
            setPeriodStart(scheduleEndOption, value)
        }

        val endOption = HorizontalPairOption(scrollViewContents.context).apply {
            dividerVisible = false
        }
        scrollViewContents.addView(endOption)
        scheduleEndOption = endOption.onScheduleRangeChanged(false) { scheduleOption, value ->
            setPeriodEnd(scheduleStartOption, value)
        }

        val divider = View(scrollViewContents.context)
        // A one-pixel light-grey line between the period block and the days header.
        divider.backgroundColor = 0xFFE1E1E1.toInt()
        scrollViewContents.addView(divider)
        divider.lparams(matchParent, 1)

        val addDayOption = SeparatorActionOption(scrollViewContents.context).apply {
            titleResource = R.string.aa_schedule_days
            iconResource = R.drawable.chat_add_attachment_icon
            type = SeparatorOption.Type.NoSpacing
        }
        scrollViewContents.addView(addDayOption)
        addDayOption.onActionClicked {
            addScheduleItemClicked()
        }

        // Nested scrolling is off and the height is wrap_content, so the whole list is measured
        // and scrolls with the outer view. Because setHasFixedSize is true, inserts and removals
        // elsewhere are followed by an explicit daysView.requestLayout.
        val recyclerView = RecyclerView(scrollViewContents.context).apply {
            adapter = daysAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            isNestedScrollingEnabled = false
        }
        scrollViewContents.addView(recyclerView)
        daysView = recyclerView.lparams(matchParent, wrapContent)

        scrollView.addView(scrollViewContents)
        // Opens the screen at the top of the contents.
        scrollView.smoothScrollTo(0, 0)

        adjustActivityInsets(
            statusStyle,
            scrollView,
            toolbar,
            scrollViewContents,
            navigationBarStyle = NavigationStyle.ofLight(backgroundColor)
        )
    }

    /**
     * If the new start is later than the current end, the end collapses onto it and the end
     * option's labels are rewritten. For example, end 10:00 and new start 12:00 leave both at
     * 12:00. An equal value is not greater, so only `from` changes.
     */
    private fun setPeriodStart(scheduleEndOption: HorizontalPairOption?, from: AADateTime) {
        if (from.rawMillis > nonnullDateTimeEnd.rawMillis) {
            schedule = schedule.copy(from = from, until = from)
            scheduleEndOption?.firstValue = getOptionDate(from)
            scheduleEndOption?.secondValue = getOptionTime(from)
        } else {
            schedule = schedule.copy(from = from)
        }
    }

    /**
     * Mirrors setPeriodStart: an end earlier than the start moves the start onto it and rewrites
     * the start option's labels.
     */
    private fun setPeriodEnd(scheduleStartOption: HorizontalPairOption?, until: AADateTime) {
        if (until.rawMillis < nonnullDateTimeStart.rawMillis) {
            schedule = schedule.copy(from = until, until = until)
            scheduleStartOption?.firstValue = getOptionDate(until)
            scheduleStartOption?.secondValue = getOptionTime(until)
        } else {
            schedule = schedule.copy(until = until)
        }
    }

    /**
     * Formats the raw millis as they are, with no Clock.utcToMsk shift, unlike the AADateTime
     * overloads below.
     */
    private fun getOptionTime(value: RawTime) =
        AAData.Schedule.aaTimeAbbrFormat.format(value.rawMillis)

    /**
     * The AADateTime value is shifted by Clock.utcToMsk before formatting, so the label shows the
     * shifted wall-clock date.
     */
    private fun getOptionDate(value: AADateTime) =
        AAData.Schedule.aaDateAbbrFormat.format(Clock.utcToMsk(value.rawMillis))

    private fun getOptionTime(value: AADateTime) =
        AAData.Schedule.aaTimeAbbrFormat.format(Clock.utcToMsk(value.rawMillis))

    /**
     * Shows the current start or end value and the enabled state, then connects the date and time
     * taps to pickers. The option itself is returned through apply.
     */
    private fun HorizontalPairOption.onScheduleRangeChanged(
        isStart: Boolean,
        listener: (option: HorizontalPairOption, value: AADateTime) -> Unit
    ) = apply {
        val value = if (isStart) nonnullDateTimeStart else nonnullDateTimeEnd
        firstValue = getOptionDate(value)
        secondValue = getOptionTime(value)
        isEnabled = schedule.enabled

        onFirstClicked {
            // limitTo, the start of the current local day, is passed as the picker's limit
            // argument.
            val limitTo = Clock.startOfTheDay(Clock.local())
            // The value is read again at tap time, so the picker opens at the current value even
            // after a clamp changed it.
            val nonnullValue = if (isStart) nonnullDateTimeStart else nonnullDateTimeEnd
            // The calendar uses the UTC zone but holds shifted millis, so its fields read as
            // shifted wall-clock values. Setting year, month and day keeps the hour and minute,
            // and Clock.mskToUtc reverses the shift.
            val mskValue = Calendar.getInstance(Clock.utcTimeZone).apply {
                timeInMillis = Clock.utcToMsk(nonnullValue.rawMillis)
            }
            datePickerDialog = this@AARuleScheduleActivity.datePicker(
                mskValue.get(Calendar.YEAR),
                mskValue.get(Calendar.MONTH),
                mskValue.get(Calendar.DAY_OF_MONTH),
                limitTo
            ) { year, month, dayOfMonth ->
                mskValue.set(year, month, dayOfMonth)
                val utcValue = AADateTime(Clock.mskToUtc(mskValue.timeInMillis))
                firstValue = getOptionDate(utcValue)
                listener(this, utcValue)
            }.onDismiss {
                // Clearing the field on dismiss stops onConfigurationChanged from reaching a
                // closed dialog.
                datePickerDialog = null
            }.show()
        }

        onSecondClicked {
            val nonnullValue = if (isStart) nonnullDateTimeStart else nonnullDateTimeEnd
            val mskValue = Calendar.getInstance(Clock.utcTimeZone).apply {
                timeInMillis = Clock.utcToMsk(nonnullValue.rawMillis)
            }
            timePickerDialog = this@AARuleScheduleActivity.timePicker(
                mskValue.get(Calendar.HOUR_OF_DAY),
                mskValue.get(Calendar.MINUTE)
            ) { hour, minute ->
                mskValue.set(Calendar.HOUR_OF_DAY, hour)
                mskValue.set(Calendar.MINUTE, minute)
                val utcValue = AADateTime(Clock.mskToUtc(mskValue.timeInMillis))
                secondValue = getOptionTime(utcValue)
                listener(this, utcValue)
            }.onDismiss {
                timePickerDialog = null
            }.show()
        }
    }

    private var datePickerDialog: DatePickerDialogWrapper? = null
    private var timePickerDialog: TimePickerDialogWrapper? = null

    private fun addScheduleItemClicked() {
        // The index is captured by the dialog lambdas and starts at 0, which is ALL_DAYS. `types`
        // must list the types in the same order as R.array.aa_schedule_days_pick, and getOrNull
        // ignores an index past its end.
        var selected = 0
        val types = arrayOf(
            Schedule.Item.Type.ALL_DAYS,
            Schedule.Item.Type.WORK_DAYS,
            Schedule.Item.Type.WEEKEND,
            Schedule.Item.Type.MONDAY,
            Schedule.Item.Type.TUESDAY,
            Schedule.Item.Type.WEDNESDAY,
            Schedule.Item.Type.THURSDAY,
            Schedule.Item.Type.FRIDAY,
            Schedule.Item.Type.SATURDAY,
            Schedule.Item.Type.SUNDAY,
            Schedule.Item.Type.DATE
        )

        AlertDialog.Builder(this, R.style.AppMaterialTheme_Dialog)
            .setTitle(resources.getString(R.string.aa_schedule_days))
            .setSingleChoiceItems(R.array.aa_schedule_days_pick, selected) { dialog, which ->
                selected = which
            }
            .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.btn_ok) { dialog, _ ->
                val type = types.getOrNull(selected) ?: return@setPositiveButton
                // A new item has no date yet and uses the default start and end times.
                val item = Schedule.Item(
                    type,
                    null,
                    Schedule.Item.defaultStartTime,
                    Schedule.Item.defaultEndTime
                )
                // A DATE item needs its date picked before the day editor opens.
                if (type == Schedule.Item.Type.DATE) {
                    selectDateForNewDayItem(item)
                } else {
                    editNewDayItem(item)
                }
                dialog.dismiss()
            }
            .createThemedYesNo()
            .show()
    }

    private fun selectDateForNewDayItem(dayItem: Schedule.Item) {
        // The picker opens at today's date read in the UTC zone.
        val mskValue = Calendar.getInstance(Clock.utcTimeZone)
        datePickerDialog = datePicker(
            mskValue.get(Calendar.YEAR),
            mskValue.get(Calendar.MONTH),
            mskValue.get(Calendar.DAY_OF_MONTH)
        ) { year, month, dayOfMonth ->
            mskValue.timeInMillis = 0
            // Zeroing the millis first clears the time fields, so the date is midnight UTC of the
            // picked day, with no Clock shift applied.
            mskValue.set(year, month, dayOfMonth)
            val newDateItem = dayItem.copy(
                date = AADate(mskValue.timeInMillis)
            )
            editNewDayItem(newDateItem)
        }.onDismiss {
            datePickerDialog = null
        }.show()
    }

    /**
     * Position -1 tells the result handler to append rather than replace.
     */
    private fun editNewDayItem(dayItem: Schedule.Item) = startActivityForResult2(
        AARuleScheduleDayActivity.intent(this, dayItem.toScheduleItem(), -1),
        ADD_DAY_REQUEST
    )

    /**
     * A result without data is ignored, whatever its code.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        data ?: return

        when (requestCode) {
            ADD_DAY_REQUEST, EDIT_DAY_REQUEST -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // The position comes back under ARG_SCHEDULE, and the item JSON comes under
                    // its own key. Empty or undecodable JSON yields a null item and no change.
                    val pos = data.getIntExtra(ARG_SCHEDULE, -1)
                    val item = data.getStringExtra("arg2")
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            try {
                                scheduleJson.decodeFromString<ScheduleItem?>(it)
                            } catch (e: Exception) {
                                Log.w(ScheduleItem::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                                null
                            }
                        }
                        ?.toItem()

                    if (item != null) {
                        if (pos == -1) {
                            // The size before the add is the index of the new row.
                            val size = schedule.items.size
                            schedule.items.add(item)
                            daysAdapter.notifyItemInserted(size)
                            daysView.requestLayout()
                        } else {
                            // pos is the index that onDayItemClick sent to the editor.
                            schedule.items[pos] = item
                            daysAdapter.notifyItemChanged(pos)
                        }
                    }
                }

                // The day item was deleted in the editor
                1 -> {
                    val pos = data.getIntExtra(ARG_SCHEDULE, -1)
                    // -1 means a new item was deleted before it was ever added, so there is no row
                    // to remove.
                    if (pos == -1) {
                        return
                    }
                    schedule.items.removeAt(pos)
                    daysAdapter.notifyItemRemoved(pos)
                    daysView.requestLayout()
                }
            }
        }
    }

    inner class DaysAdapter : RecyclerView.Adapter<DaysAdapter.DaysView>() {

        override fun getItemCount() = schedule.items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysView {
            val itemView = LayoutInflater.from(this@AARuleScheduleActivity).inflate(
                R.layout.view_aa_schedule_item,
                parent,
                false
            )
            return DaysView(itemView)
        }

        override fun onBindViewHolder(holder: DaysView, position: Int) {
            holder.bind(schedule.items[position])
        }

        inner class DaysView(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val type: TextView = itemView.findViewById(R.id.type)
            val time: TextView = itemView.findViewById(R.id.time)

            /**
             * Stays null until the first bind, and both click handlers do nothing while it is
             * null.
             */
            var item: Schedule.Item? = null

            init {
                itemView.setOnClickListener {
                    val item = this.item ?: return@setOnClickListener
                    onDayItemClick(item)
                }
                itemView.setOnLongClickListener {
                    // Returns true even when unbound, so the long press is always consumed.
                    val item = this.item ?: return@setOnLongClickListener true
                    onDayItemLongClick(item)
                    true
                }
            }

            fun bind(item: Schedule.Item) {
                this.item = item
                val time = resources.getString(
                    R.string.telephony_call_receiver_day_time_fmt,
                    getOptionTime(item.nonnullTimeStart),
                    getOptionTime(item.nonnullTimeEnd)
                )
                this.type.text = item.typeToString(resources)
                this.time.text = time
            }
        }

        /**
         * indexOf uses equals, so when two equal items exist the first one is edited. An item no
         * longer in the list opens nothing.
         */
        private fun onDayItemClick(dayItem: Schedule.Item) {
            val pos = schedule.items.indexOf(dayItem)
            if (pos == -1) {
                return
            }
            startActivityForResult2(
                AARuleScheduleDayActivity.intent(this@AARuleScheduleActivity, dayItem.toScheduleItem(), pos),
                EDIT_DAY_REQUEST
            )
        }

        /**
         * The item is kept in the activity because ConfirmDialog takes no arguments.
         * showWhenResumed uses the dialog's class name as the tag.
         */
        private fun onDayItemLongClick(dayItem: Schedule.Item) {
            dayItemToDelete = dayItem
            val fragment: DialogFragment = ConfirmDialog()
            showWhenResumed(fragment, lifecycle, supportFragmentManager, fragment.javaClass.name)
        }
    }

    /**
     * The pending item is cleared before the lookup, so a second confirm does nothing. If the item
     * is already gone from the list, nothing is removed.
     */
    private fun onDayItemDelete() {
        val item = dayItemToDelete ?: return
        dayItemToDelete = null

        val pos = schedule.items.indexOf(item)
        if (pos == -1) {
            return
        }
        schedule.items.removeAt(pos)
        daysAdapter.notifyItemRemoved(pos)
        daysView.requestLayout()
    }

    /**
     * The delete button calls back through a cast of the host activity. In a recreated activity
     * dayItemToDelete is null again, so confirming then removes nothing.
     */
    class ConfirmDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .getLogged()
                .setMessage(R.string.telephony_call_receiver_day_delete_confirm)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_delete) { dialog, _ ->
                    dialog.dismiss()
                    (activity as? AARuleScheduleActivity)?.onDayItemDelete()
                }
                .createThemedYesNo()
    }
}
