/*
 * Edits one calls receiver taken from the profile's telephony settings. onCreate picks the
 * receiver by the id extra, or restores it and its snapshot from saved state, and inflate builds
 * every row in code; the row callbacks then change callsReceiver in place. When the screen closes
 * through back or the toolbar home button, save() compares the edited receiver with the snapshot
 * as JSON and writes back only a difference, through profileApi, returning RESULT_OK with the
 * receiver. Day entries are edited in CallsReceiverDaySettingsActivity and merged back in
 * onActivityResult2. Editability follows profile.permissions.telephonyModify, and a change to it
 * rebuilds the whole view.
 */
package com.pelmebex.talker.settings.details.editors

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.MutableTelephonySettings.CallsReceiver
import com.pelmebex.talker.settings.details.clone
import com.pelmebex.talker.settings.details.copy
import com.pelmebex.talker.settings.details.mutableCopy
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.config.BuildType
import ellevio.messenger.MutableSchedule
import ellevio.messenger.Profile
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.messenger.ScheduleItemType
import ellevio.messenger.TelephonyDate
import ellevio.messenger.TelephonyDateTime
import ellevio.messenger.UserProfile
import ellevio.serialization.scheduleJson
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.DatePickerDialogWrapper
import ellevio.ui.dialogs.TimePickerDialogWrapper
import ellevio.ui.dialogs.datePicker
import ellevio.ui.dialogs.logged
import ellevio.ui.dialogs.timePicker
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.HorizontalPairOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.elements.MaterialButton
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.ui.helpers.horizontalMargin
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.verticalMargin
import ellevio.ui.helpers.wrapContent
import ellevio.utils.ActivityWithResult
import ellevio.utils.addOnBackPressed
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.getColorValue
import ellevio.utils.receiverNumberToDisplayNumber
import ellevio.utils.showWhenResumed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.Calendar
import java.util.Locale

class CallsReceiverSettingsActivity : ActivityWithResult() {

    companion object {
        /**
         * Both request codes are handled by the same branch in onActivityResult2; the index in the
         * reply tells adding from editing.
         */
        private const val ADD_DAY_REQUEST = 1
        /**
         * Key of the result extra that carries the saved receiver back to the caller.
         */
        const val ARG_CALLS_RECEIVER: String = "arg2"
        const val ARG_RECEIVER_ID: String = "arg1"
        private const val EDIT_DAY_REQUEST = 2
        /**
         * Bundle keys for the edited receiver and its snapshot, so both survive recreation.
         */
        const val STATE_CALLS_RECEIVER: String = "state2"
        const val STATE_ORIGINAL_CALLS_RECEIVER: String = "state1"

        fun intent(context: Context, receiverId: Long): Intent {
            return Intent(context, CallsReceiverSettingsActivity::class.java).putExtra(ARG_RECEIVER_ID, receiverId)
        }
    }

    /**
     * Working copy that every row callback mutates directly. On a fresh start its from and until
     * are filled with defaults, so the range rows always have values to show.
     */
    internal lateinit var callsReceiver: CallsReceiver
    /**
     * Snapshot compared against callsReceiver in save(); equal JSON means nothing is written.
     */
    private lateinit var callsReceiverOriginal: CallsReceiver
    /**
     * Kept so configuration changes can be forwarded to an open picker; the dismiss handler clears
     * it.
     */
    internal var datePickerDialog: DatePickerDialogWrapper? = null
    /**
     * Set on long click and read when the confirm dialog's delete button calls back into
     * onDayItemDelete.
     */
    private var dayItemToDelete: ScheduleItem? = null
    private lateinit var daysView: RecyclerView
    /**
     * Number of enabled receivers in the settings, used to refuse switching off the last one. The
     * listener recounts it and the receiver switch adjusts it.
     */
    private var enabledReceivers: Int = 0
    /**
     * Cached permission; checkUserPermissionsChanged rebuilds the view only when the live value
     * differs from it.
     */
    private var modificationEnabled: Boolean = false
    internal var timePickerDialog: TimePickerDialogWrapper? = null
    private val profile: Profile = Injekt.get()
    private val profileApi: UserProfile = Injekt.get()
    /**
     * Start of the current UTC day, computed once when the activity is created; it is the default
     * start of an unset schedule range.
     */
    private val startTime: Long = Clock.startOfTheDay(Clock.utc())
    private val daysAdapter: DaysAdapter = DaysAdapter()
    /**
     * Reacts to profile changes while the screen is open: recounts enabled receivers and closes
     * with RESULT_CANCELED when the edited receiver's id no longer exists in the settings.
     */
    private val profileListener = object : Profile.Listener {
        override fun onTelephonySettingsChanged() {
            // Null settings end the callback with no change.
            val newSettings = profile.telephonySettings?.mutableCopy() ?: return
            val id = callsReceiver.id
            val changedReceiver = newSettings.callsReceivers.firstOrNull { it.id == id }
            if (changedReceiver == null) {
                setResult(RESULT_CANCELED)
                finish()
            }
            enabledReceivers = newSettings.callsReceivers.count { it.enabled }
        }

        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }

    /**
     * Falls back to startTime when the schedule has no start.
     */
    internal fun getNonnullDateTimeStart(schedule: MutableSchedule): TelephonyDateTime {
        return schedule.from ?: TelephonyDateTime(startTime)
    }

    internal fun getNonnullDateTimeEnd(schedule: MutableSchedule): TelephonyDateTime {
        // Falls back to startTime plus 86341000 ms; for a startTime of 0 the end would be
        // 86341000.
        return schedule.until ?: TelephonyDateTime(this.startTime + 86341000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the early finish paths below; onDestroy removes it.
        profile.addListener(profileListener)
        // Without telephony settings there is nothing to edit, so the screen closes at once.
        val settings = profile.telephonySettings?.mutableCopy() ?: kotlin.run {
            finish()
            return
        }
        enabledReceivers = settings.callsReceivers.count { it.enabled }
        modificationEnabled = profile.permissions.telephonyModify
        // A missing extra reads as 0. If no receiver has that id, the activity finishes below.
        val receiverId = intent.getLongExtra(ARG_RECEIVER_ID, 0L)
        // A fresh start reads the receiver from the settings; a recreated activity restores both
        // copies instead, keeping unsaved edits.
        if (savedInstanceState == null) {
            val newReceiver = settings.callsReceivers.firstOrNull { it.id == receiverId }
            if (newReceiver == null) {
                finish()
                return
            }
            // A disabled schedule is stripped of its range before the clone, because save() strips
            // it the same way. The snapshot then matches what save() would write, so opening and
            // closing without edits leaves the comparison in save() equal.
            if (!newReceiver.schedule.enabled) {
                newReceiver.schedule = newReceiver.schedule.copy(from = null, until = null)
            }
            // The clone is taken before the defaults below are filled in, so the snapshot holds
            // the range as stored.
            callsReceiverOriginal = newReceiver.clone()
            newReceiver.schedule = newReceiver.schedule.copy(
                from = getNonnullDateTimeStart(newReceiver.schedule),
                until = getNonnullDateTimeEnd(newReceiver.schedule)
            )
            callsReceiver = newReceiver
        } else {
            // API 33 and later use the typed getParcelable overload; the !! throws if the bundle
            // lacks the key.
            callsReceiverOriginal =
                (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable<CallsReceiver>(
                    STATE_ORIGINAL_CALLS_RECEIVER
                ) else savedInstanceState.getParcelable(
                    STATE_ORIGINAL_CALLS_RECEIVER,
                    CallsReceiver::class.java
                ))!!
            callsReceiver =
                (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable<CallsReceiver>(
                    STATE_CALLS_RECEIVER
                ) else savedInstanceState.getParcelable(STATE_CALLS_RECEIVER, CallsReceiver::class.java))!!
        }
        // Builds the UI only after callsReceiver is set, since every row reads from it.
        inflate()
        supportActionBar?.setTitle(R.string.telephony_settings_title)
        // Back navigation saves before closing, the same as the toolbar's home button.
        addOnBackPressed {
            saveAndFinish()
        }
    }

    override fun onDestroy() {
        profile.removeListener(profileListener)
        super.onDestroy()
    }

    /**
     * Runs on every close through saveAndFinish; it sets a result only when the receiver actually
     * changed.
     */
    private fun save() {
        if (!this.callsReceiver.schedule.enabled) {
            this.callsReceiver.schedule = this.callsReceiver.schedule.copy(from = null, until = null)
        }
        // Compares the JSON encodings of snapshot and working copy instead of the objects
        // themselves.
        if (scheduleJson.encodeToString(callsReceiverOriginal) == scheduleJson.encodeToString(this.callsReceiver))
            return
        // Reads the settings again rather than reusing those from onCreate, so the write starts
        // from the profile's current list.
        val settings = profile.telephonySettings?.mutableCopy() ?: return
        val id = callsReceiver.id
        // If the receiver has been removed in the meantime, nothing is written and no result is
        // set.
        val index = settings.callsReceivers.indexOfFirst { it.id == id }
        if (index == -1) {
            return
        }
        // Replaces only the edited receiver's slot; the other receivers come from the freshly read
        // settings.
        settings.callsReceivers[index] = callsReceiver
        profileApi.saveCallSettings(settings.copy())
        setResult(RESULT_OK, Intent().putExtra(ARG_CALLS_RECEIVER, callsReceiver))
    }

    /**
     * save() runs first so its setResult takes effect before the activity finishes.
     */
    private fun saveAndFinish() {
        save()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_ORIGINAL_CALLS_RECEIVER, callsReceiverOriginal)
        outState.putParcelable(STATE_CALLS_RECEIVER, callsReceiver)
    }

    /**
     * Permissions may change while the screen is paused; checking on resume rebuilds the view if
     * they did.
     */
    override fun onResume() {
        super.onResume()
        checkUserPermissionsChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }
        saveAndFinish()
        return true
    }

    /**
     * Forwards the change to whichever picker is currently open; both are null when none is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        datePickerDialog?.onConfigurationChanged()
        timePickerDialog?.onConfigurationChanged()
    }

    /**
     * Rebuilds only when the permission differs from the cached one, so repeated listener calls
     * with the same value cost nothing.
     */
    private fun checkUserPermissionsChanged() {
        if (this.modificationEnabled == profile.permissions.telephonyModify) {
            return
        }
        this.modificationEnabled = profile.permissions.telephonyModify
        inflate()
    }

    // Views are only added to ViewGroup parents.
    private fun ViewManager.parentGroup(): ViewGroup =
        this as? ViewGroup ?: throw DslException("$this is the wrong parent")

    /**
     * Builds the full content tree and sets it with setContentView, so each call replaces the
     * previous views. Rows that read callsReceiver show its current state, and which rows exist
     * depends on modificationEnabled and on the schedule contents.
     */
    private fun inflate() {
        // The style is fixed to dark, so the dark toolbar layout is always chosen.
        val statusStyle = StatusStyle.dark
        val root = layoutInflater.inflate(
            if (statusStyle == StatusStyle.light) R.layout.view_toolbared_base_light else R.layout.view_toolbared_base_dark,
            null,
            false
        ) as LinearLayout
        setContentView(root)
        val toolbar: Toolbar = root.findViewById(R.id.toolbar)
        toolbar.configureBackNavigation(this)
        val color = ContextCompat.getColor(this, R.color.details_background)
        root.backgroundColor = color

        val rootGroup = root.parentGroup()
        // The scroll view's width is bounded by the two dimension resources.
        val scrollView = BoundNestedScrollView(rootGroup.context)
        scrollView.boundTo(
            scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width),
            scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
        )
        rootGroup.addView(scrollView)
        val layoutParams = scrollView.layoutParams
        // Centers the bounded scroll view horizontally; each LayoutParams type needs its own way
        // to express that.
        when (layoutParams) {
            is FrameLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            is LinearLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            is RelativeLayout.LayoutParams -> layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            else -> {
                Log.wtf("assert", "Unsupported ViewGroup\n$currentStackTrace")
                breakInDebug()
            }
        }
        scrollView.layoutParams = layoutParams

        val scrollGroup = scrollView.parentGroup()
        val content = LinearLayout(scrollGroup.context)
        content.orientation = LinearLayout.VERTICAL
        content.orientation = LinearLayout.VERTICAL

        // Declared before any row exists so the schedule switch, built earlier, can enable rows
        // that are created later, and each range row can update the other.
        var startRangeOption: HorizontalPairOption? = null
        var endRangeOption: HorizontalPairOption? = null

        val telephonyAccount = this.callsReceiver.account.receiverNumberToDisplayNumber()
        val receiverEnabled = this.callsReceiver.enabled
        val accountGroup = content.parentGroup()
        val accountOption = SwitchOption(accountGroup.context)
        accountOption.setTitle(telephonyAccount)
        accountOption.setState(receiverEnabled)
        accountOption.dividerVisible = true
        accountGroup.addView(accountOption)
        // The switch callback keeps enabledReceivers in step with the switch state.
        val switchOption = accountOption.onChanged { state ->
            if (!state && enabledReceivers == 1) {
                val dialog: DialogFragment = NoticeDialog()
                dialog.showWhenResumed(lifecycle, supportFragmentManager, dialog.javaClass.name)
                accountOption.setState(true)
            } else {
                // The count changes only on a real transition, so a callback with the current
                // state leaves it as it is.
                if (callsReceiver.enabled && !state) {
                    enabledReceivers--
                } else if (!callsReceiver.enabled && state) {
                    enabledReceivers++
                }
                callsReceiver.enabled = state
            }
        }
        // Without permission the toggle is hidden and the row does not react to taps.
        switchOption.toggle.visibility = if (modificationEnabled) View.VISIBLE else View.GONE
        switchOption.isClickable = modificationEnabled

        val timeoutText = getTimeoutDisplayText(this.callsReceiver.timeout)
        val timeoutGroup = content.parentGroup()
        val timeoutOption = ValueOption(timeoutGroup.context)
        timeoutOption.titleResource = R.string.telephony_call_receiver_timeout_title
        timeoutOption.setSummary(timeoutText)
        timeoutOption.dividerVisible = true
        timeoutGroup.addView(timeoutOption)
        // The callback stores the clamped timeout and refreshes the row's summary text.
        onTimeoutChanged(timeoutOption) { timeout ->
            callsReceiver.timeout = timeout
            setValue(getTimeoutDisplayText(timeout))
        }

        // In read-only mode the schedule header and range rows are shown only if the schedule is
        // enabled.
        if (modificationEnabled || callsReceiver.schedule.enabled) {
            val separatorGroup = content.parentGroup()
            val separator = SeparatorOption(separatorGroup.context)
            separator.titleResource = R.string.telephony_call_receiver_schedule
            separator.setType(SeparatorOption.Type.NoSpacing)
            separator.setThickness(separator.context.dip(8))
            separatorGroup.addView(separator)
        }
        if (modificationEnabled) {
            val scheduleEnabled = callsReceiver.schedule.enabled
            val scheduleGroup = content.parentGroup()
            val scheduleOption = SwitchOption(scheduleGroup.context)
            scheduleOption.titleResource = R.string.telephony_call_receiver_schedule_period
            scheduleOption.setState(scheduleEnabled)
            scheduleOption.dividerVisible = false
            scheduleGroup.addView(scheduleOption)
            // Turning the schedule on or off greys the range rows in or out; the range itself is
            // kept until save().
            scheduleOption.onChanged { state ->
                callsReceiver.schedule = callsReceiver.schedule.copy(enabled = state)
                startRangeOption?.setEnabled(state)
                endRangeOption?.setEnabled(state)
            }
        }
        if (modificationEnabled || callsReceiver.schedule.enabled) {
            val startGroup = content.parentGroup()
            val startOption = HorizontalPairOption(startGroup.context)
            startOption.dividerVisible = false
            startGroup.addView(startOption)
            // Keeps from before until. A start that is not before the current end pushes the end
            // to start plus 86400000 ms: a start of 12:00 against an end of 10:00 the same day
            // gives an end of 12:00 the next day, and the end row is redrawn.
            startRangeOption = onScheduleRangeChanged(startOption, true) { dateTime ->
                if (dateTime.rawMillis < getNonnullDateTimeEnd(callsReceiver.schedule).rawMillis) {
                    callsReceiver.schedule = callsReceiver.schedule.copy(from = dateTime)
                } else {
                    val time = TelephonyDateTime(dateTime.rawMillis + 86400000L)
                    callsReceiver.schedule = callsReceiver.schedule.copy(from = dateTime, until = time)
                    endRangeOption?.firstValue = getOptionDate(time)
                    endRangeOption?.secondValue = getOptionTime(time)
                }
            }
            val endGroup = content.parentGroup()
            val endOption = HorizontalPairOption(endGroup.context)
            endOption.dividerVisible = false
            endGroup.addView(endOption)
            // Mirrors the start rule: an end that is not after the current start pulls the start
            // back to end minus 86400000 ms, and the start row is redrawn.
            endRangeOption = onScheduleRangeChanged(endOption, false) { dateTime ->
                if (dateTime.rawMillis > getNonnullDateTimeStart(callsReceiver.schedule).rawMillis) {
                    callsReceiver.schedule = callsReceiver.schedule.copy(until = dateTime)
                } else {
                    val time = TelephonyDateTime(dateTime.rawMillis - 86400000L)
                    callsReceiver.schedule = callsReceiver.schedule.copy(from = time, until = dateTime)
                    // The start row was assigned earlier in the same block, before this callback
                    // can run, so it is non-null here.
                    startRangeOption!!.firstValue = getOptionDate(time)
                    startRangeOption!!.secondValue = getOptionTime(time)
                }
            }
        }
        // The day list appears when editing is allowed or when there are days to show.
        if (modificationEnabled || callsReceiver.schedule.activeDays.isNotEmpty()) {
            val dividerGroup = content.parentGroup()
            val divider = View(dividerGroup.context)
            divider.backgroundColor = -1973791
            dividerGroup.addView(divider)
            divider.lparams(matchParent, 1)

            val separatorGroup = content.parentGroup()
            val separator = SeparatorOption(separatorGroup.context)
            separator.titleResource = R.string.telephony_call_receiver_days
            separator.setType(SeparatorOption.Type.NoSpacing)
            separator.setThickness(separator.context.dip(8))
            separatorGroup.addView(separator)

            val daysGroup = content.parentGroup()
            val recyclerView = RecyclerView(daysGroup.context)
            recyclerView.adapter = daysAdapter
            recyclerView.backgroundColor = getColorValue(R.color.whiteBackground)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            // Item animations are turned off for the list.
            recyclerView.itemAnimator = null
            // Nested scrolling is off so the outer scroll view does the scrolling, and with
            // wrap_content height the list lays out all of its items.
            recyclerView.isNestedScrollingEnabled = false
            daysGroup.addView(recyclerView)
            // daysView is assigned only here, when the days section is built.
            daysView = recyclerView.lparams(matchParent, wrapContent)
        }
        // The add button exists only with modify permission.
        if (modificationEnabled) {
            val containerGroup = content.parentGroup()
            val buttonContainer = FrameLayout(containerGroup.context)
            buttonContainer.backgroundColor = getColorValue(R.color.whiteBackground)
            val buttonColor = getColorValue(R.color.material_button_color)
            val buttonTextColor = getColorValue(R.color.material_button_text_color)
            val buttonGroup = buttonContainer.parentGroup()
            val button = MaterialButton(buttonGroup.context)
            button.color = buttonColor
            button.setTextColor(buttonTextColor)
            button.setText(button.resources.getText(R.string.action_add).toString().uppercase(Locale.getDefault()))
            buttonGroup.addView(button)
            val buttonParams = button.layoutParams
            // Margins and wrap_content sizing are applied only when the parent gives
            // MarginLayoutParams.
            if (buttonParams != null) {
                val isMarginParams = buttonParams is ViewGroup.MarginLayoutParams
                if (!isMarginParams) {
                    Log.wtf("assert", "Unexpected LayoutParams \u2013 $buttonParams\n$currentStackTrace")
                    breakInDebug()
                }
                if (isMarginParams) {
                    val params = buttonParams as ViewGroup.MarginLayoutParams
                    params.width = wrapContent
                    params.height = wrapContent
                    params.horizontalMargin = dip(16)
                    params.verticalMargin = dip(14)
                    button.layoutParams = buttonParams
                }
            }
            // Every new item starts with the default start and end times and no date.
            onAddDay(button) { type ->
                val dayItem = ScheduleItem(type, null, ScheduleItem.defaultStartTime, ScheduleItem.defaultEndTime)
                // A day type first needs a date from the picker; the other types open the day
                // editor directly.
                if (type == ScheduleItemType.day) {
                    selectDateForNewDayItem(dayItem)
                } else {
                    editNewDayItem(dayItem)
                }
            }
            containerGroup.addView(buttonContainer)
        }
        scrollGroup.addView(content)
        scrollView.smoothScrollTo(0, 0)
        adjustActivityInsets(statusStyle, scrollView, toolbar, content, navigationBarStyle = NavigationStyle.ofLight(color))
    }

    /**
     * Index -1 tells the editor, and later onActivityResult2, that the item is new and must be
     * appended.
     */
    internal fun editNewDayItem(dayItem: ScheduleItem) {
        startActivityForResult2(CallsReceiverDaySettingsActivity.intent(this, dayItem, -1), ADD_DAY_REQUEST)
    }

    /**
     * The picker opens on today's date in UTC.
     */
    private fun selectDateForNewDayItem(dayItem: ScheduleItem) {
        val calendar = Calendar.getInstance(Clock.utcTimeZone)
        datePickerDialog = datePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) { year, month, day ->
            calendar.timeInMillis = 0L
            calendar.set(year, month, day)
            editNewDayItem(dayItem.copy(date = TelephonyDate(calendar.timeInMillis)))
        }.onDismiss {
            datePickerDialog = null
        }.show()
    }

    /**
     * The item's position is found by equality; the editor gets that index so its reply replaces
     * the same entry. An item no longer in the list is ignored.
     */
    private fun onDayItemClick(dayItem: ScheduleItem) {
        val index = callsReceiver.schedule.activeDays.indexOf(dayItem)
        if (index == -1) {
            return
        }
        startActivityForResult2(CallsReceiverDaySettingsActivity.intent(this, dayItem, index), EDIT_DAY_REQUEST)
    }

    /**
     * Opens the confirm dialog; the item itself stays in dayItemToDelete until the dialog reports
     * back.
     */
    private fun onDayItemLongClick(dayItem: ScheduleItem) {
        dayItemToDelete = dayItem
        val dialog: DialogFragment = ConfirmDialog()
        dialog.showWhenResumed(lifecycle, supportFragmentManager, dialog.javaClass.name)
    }

    /**
     * Clears the pending item before removing it, so a second callback finds nothing to delete.
     */
    private fun onDayItemDelete() {
        val deletedDay = dayItemToDelete ?: return
        dayItemToDelete = null
        val index = callsReceiver.schedule.activeDays.indexOf(deletedDay)
        if (index != -1) {
            callsReceiver.schedule.activeDays.removeAt(index)
            daysAdapter.notifyItemRemoved(index)
            daysView.requestLayout()
            return
        }
    }

    /**
     * The day editor replies with RESULT_OK (-1) plus an index in "arg1" and an item as JSON in
     * "arg2". An index of -1 means a new item to append. A result code of RESULT_DELETE means delete
     * the item at that index. Unreadable JSON is logged and ignored.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        var intExtra: Int
        // Replies to other requests, and replies without data, are ignored.
        if ((requestCode == ADD_DAY_REQUEST || requestCode == EDIT_DAY_REQUEST) && data != null) {
            if (resultCode != RESULT_OK) {
                if (resultCode == DaySettingsActivity.RESULT_DELETE) {
                    intExtra = data.getIntExtra("arg1", -1)
                    if (intExtra != -1) {
                        callsReceiver.schedule.activeDays.removeAt(intExtra)
                        daysAdapter.notifyItemRemoved(intExtra)
                        daysView.requestLayout()
                        return
                    }
                }
            } else {
                intExtra = data.getIntExtra("arg1", -1)
                val json = data.getStringExtra("arg2")
                // A missing or empty JSON string yields no item, and nothing changes.
                val dayItem: ScheduleItem? = if (json.isNullOrEmpty()) {
                    null
                } else {
                    try {
                        scheduleJson.decodeFromString<ScheduleItem?>(json)
                    } catch (exception: Exception) {
                        Log.w(ScheduleItem::class.java.name, exception)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                }
                if (dayItem != null) {
                    // Appends and notifies at the old size: with three items the new one is
                    // inserted at index 3.
                    if (intExtra == -1) {
                        val size = callsReceiver.schedule.activeDays.size
                        callsReceiver.schedule.activeDays.add(dayItem)
                        daysAdapter.notifyItemInserted(size)
                        daysView.requestLayout()
                    } else {
                        // An edit replaces the item at the returned index in place.
                        callsReceiver.schedule.activeDays.set(intExtra, dayItem)
                        daysAdapter.notifyItemChanged(intExtra)
                    }
                }
            }
        }
    }

    /**
     * Same format as the TelephonyDateTime overload, for RawTime values such as a day item's
     * times.
     */
    private fun getOptionTime(time: RawTime): String {
        return Clock.formatTimeRaw(time.rawMillis)
    }

    internal fun getOptionDate(time: TelephonyDateTime): String {
        return Clock.formatLongDateRaw(time.rawMillis)
    }

    internal fun getOptionTime(time: TelephonyDateTime): String {
        return Clock.formatTimeRaw(time.rawMillis)
    }

    private fun getTimeoutDisplayText(timeout: Int): String {
        return resources.getString(R.string.telephony_call_receiver_timeout_value_fmt, CallsReceiver.formatTimeout(timeout))
    }

    // Clamps the entered timeout to 1..120, falling back to 120 on unparsable input.
    fun validateTimeout(s: String): Int {
        // "300" gives 120, "0" gives 1, and "abc" throws NumberFormatException and gives 120.
        return try {
            Math.max(1, Math.min(120, s.toInt()))
        } catch (exception: Throwable) {
            120
        }
    }

    private fun onTimeoutChanged(
        option: ValueOption,
        onTimeoutSelected: ValueOption.(Int) -> Unit
    ) {
        // In read-only mode the row only shows the value and does not react to taps.
        if (!modificationEnabled) {
            option.isClickable = false
            return
        }
        option.onClicked {
            val view: View = View.inflate(option.context, R.layout.view_options_call_receiver_timeout, null)
            val text: EditText = view.findViewById(R.id.value)
            val timeout = callsReceiver.timeout
            // A stored timeout of 0 is shown as 120 in the field.
            text.setText((if (timeout == 0) 120 else timeout).toString())
            val textChangeListener = object : TextWatcher {
                // An empty field is left alone so the user can clear it and type again. Otherwise
                // the text is rewritten to the clamped value; the setText fires this watcher
                // again, but the text then matches the value and the second pass stops.
                override fun afterTextChanged(s: Editable) {
                    if (s.isEmpty()) {
                        return
                    }
                    val value = validateTimeout(s.toString()).toString()
                    if (s.toString() != value) {
                        text.setText(value)
                        text.setSelection(value.length)
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            }
            text.addTextChangedListener(textChangeListener)
            AlertDialog.Builder(option.context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, which -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_ok) { dialog, which ->
                    option.onTimeoutSelected(validateTimeout(text.text.toString()))
                    dialog.dismiss()
                }
                .createThemedYesNo(text)
                .show()
        }
    }

    /**
     * Fills a range row from the schedule, greys it while the schedule is off, and wires its date
     * and time pickers. The row is returned so inflate can keep it for later updates from the
     * other row.
     */
    private fun onScheduleRangeChanged(
        option: HorizontalPairOption,
        startTime: Boolean,
        onRangeSelected: HorizontalPairOption.(TelephonyDateTime) -> Unit
    ): HorizontalPairOption {
        val time = if (startTime) getNonnullDateTimeStart(callsReceiver.schedule) else getNonnullDateTimeEnd(callsReceiver.schedule)
        option.firstValue = getOptionDate(time)
        option.secondValue = getOptionTime(time)
        // The rows are greyed out while the schedule is off. The schedule switch updates this
        // too.
        option.setEnabled(callsReceiver.schedule.enabled)
        // In read-only mode the row only shows its value and gets no pickers.
        if (!modificationEnabled) {
            option.isActive = false
            return option
        }
        option.onFirstClicked {
            // Reads the value when tapped rather than when built, so the picker opens on the value
            // after any automatic shift by the other row.
            val currentTime = if (startTime) getNonnullDateTimeStart(callsReceiver.schedule) else getNonnullDateTimeEnd(callsReceiver.schedule)
            val calendar = Calendar.getInstance(Clock.utcTimeZone)
            calendar.timeInMillis = currentTime.rawMillis
            datePickerDialog = datePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) { year, month, day ->
                calendar.set(year, month, day)
                val dateTime = TelephonyDateTime(calendar.timeInMillis)
                option.firstValue = getOptionDate(dateTime)
                option.onRangeSelected(dateTime)
            }.onDismiss {
                datePickerDialog = null
            }.show()
        }
        option.onSecondClicked {
            val currentTime = if (startTime) getNonnullDateTimeStart(callsReceiver.schedule) else getNonnullDateTimeEnd(callsReceiver.schedule)
            val calendar = Calendar.getInstance(Clock.utcTimeZone)
            calendar.timeInMillis = currentTime.rawMillis
            timePickerDialog = timePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) { hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                val dateTime = TelephonyDateTime(calendar.timeInMillis)
                option.secondValue = getOptionTime(dateTime)
                option.onRangeSelected(dateTime)
            }.onDismiss {
                timePickerDialog = null
            }.show()
        }
        return option
    }

    /**
     * In read-only mode the button gets no click listener.
     */
    private fun onAddDay(button: MaterialButton, onDaySelected: MaterialButton.(ScheduleItemType) -> Unit) {
        if (!modificationEnabled) {
            return
        }
        button.setOnClickListener {
            var selected = -1
            AlertDialog.Builder(button.context, R.style.AppMaterialTheme_Dialog)
                .setTitle(button.resources.getString(R.string.telephony_call_receiver_days))
                .setSingleChoiceItems(R.array.telephony_days, selected) { dialog, which ->
                    selected = which
                }
                .setNegativeButton(R.string.btn_cancel) { dialog, which -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_ok) { dialog, which ->
                    button.onDaySelected(ScheduleItemType.byOrdinal(selected))
                    dialog.dismiss()
                }
                .createThemedYesNo()
                .show()
        }
    }

    /**
     * Looks up the hosting activity when the delete button is pressed, so it reaches the current
     * instance even after the activity has been recreated.
     */
    class ConfirmDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            val builder = AlertDialog.Builder(context).logged
                .setMessage(R.string.telephony_call_receiver_day_delete_confirm)
                .setNegativeButton(R.string.btn_cancel) { dialog, which -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_delete) { dialog, which ->
                    dialog.dismiss()
                    (this.activity as? CallsReceiverSettingsActivity)?.onDayItemDelete()
                }
            return builder.createThemedYesNo()
        }
    }

    /**
     * Reads activeDays live on every call, so each change to the list must be followed by a notify
     * call, as onActivityResult2 and onDayItemDelete do.
     */
    inner class DaysAdapter : RecyclerView.Adapter<DaysView>() {
        override fun getItemCount(): Int {
            return callsReceiver.schedule.activeDays.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysView {
            return DaysView(
                LayoutInflater.from(this@CallsReceiverSettingsActivity)
                    .inflate(R.layout.view_telephony_days_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: DaysView, position: Int) {
            holder.bind(callsReceiver.schedule.activeDays[position])
        }
    }

    /**
     * Click and long-click listeners are attached only if editing is allowed when the holder is
     * created; inflate creates a new list and new holders when the permission changes.
     */
    inner class DaysView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set in bind and read by the listeners, so a tap acts on the item currently shown.
         */
        var item: ScheduleItem? = null
        val type: TextView
        val value: TextView

        init {
            type = itemView.findViewById(R.id.type)
            value = itemView.findViewById(R.id.value)
            if (modificationEnabled) {
                itemView.setOnClickListener {
                    item?.let { dayItem ->
                        onDayItemClick(dayItem)
                    }
                }
                itemView.setOnLongClickListener {
                    item?.let { dayItem ->
                        onDayItemLongClick(dayItem)
                    }
                    // Returning true consumes the long click, so no ordinary click follows it.
                    true
                }
            }
        }

        fun bind(item: ScheduleItem) {
            this.item = item
            // The start and end shown come from the item's nonnullTimeStart and nonnullTimeEnd.
            val start = getOptionTime(item.nonnullTimeStart)
            val end = getOptionTime(item.nonnullTimeEnd)
            this.type.text = item.typeToString(resources)
            this.value.text = resources.getString(R.string.telephony_call_receiver_day_time_fmt, start, end)
        }
    }

    /**
     * Shown when the user tries to switch off the only enabled receiver; it has just an OK button.
     */
    class NoticeDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            val builder = AlertDialog.Builder(context).logged
                .setMessage(R.string.telephony_call_receiver_cant_disable_last)
                .setPositiveButton(R.string.btn_ok) { dialog, which -> dialog.dismiss() }
            return builder.createThemedYesNo()
        }
    }
}
