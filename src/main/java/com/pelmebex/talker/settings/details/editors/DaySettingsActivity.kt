/*
 * Base activity for editing one schedule day's start and end times, with subclasses supplying the
 * OK icon, back icon and status bar style. It reads an index and a JSON-encoded day from the
 * intent, restores any edited copy from saved state, then builds a toolbar screen with two time
 * options in a bounded scroll view. Each time pick replaces `settings`, and when start and end
 * would cross, it moves the other bound by an hour. The menu is then rebuilt so OK is enabled only
 * for a new or changed day whose start is not after its end. Saving returns the index and encoded
 * day. Confirmed deletion returns `RESULT_DELETE` with the index only.
 */
package com.pelmebex.talker.settings.details.editors

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import kotlinx.serialization.builtins.nullable
import ellevio.config.BuildType
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.serialization.scheduleJson
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.logged
import ellevio.ui.dialogs.timePicker
import ellevio.ui.dialogs.TimePickerDialogWrapper
import ellevio.ui.dsl.HorizontalPairOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.enable
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.showWhenResumed
import java.util.Calendar

abstract class DaySettingsActivity : AppCompatActivity() {
	companion object {
		/**
		 * These keys are used both for the incoming extras and for the result intent handed back
		 * by `onSave` and `onDelete`.
		 */
		const val ARG_INDEX = "arg1"
		const val ARG_DAY = "arg2"

		/**
		 * This value differs from `RESULT_OK` (-1) and `RESULT_CANCELED` (0), so the caller can
		 * tell a deletion apart from a save or a cancel.
		 */
		const val RESULT_DELETE = 1

		/**
		 * Holds the JSON of the edited day so that unsaved edits survive activity recreation.
		 */
		private const val STATE_DAY_MODIFIED = "state1"
	}

	abstract val menuOkIcon: Int

	// The day as it was received; compared against to detect changes
	private lateinit var settingsInitial: ScheduleItem

	/**
	 * This is the working copy, replaced through `copy` on every time change and compared with
	 * `settingsInitial` to decide whether OK is enabled.
	 */
	protected lateinit var settings: ScheduleItem

	/**
	 * Kept only while a picker is showing, so that configuration changes can be forwarded to it;
	 * the dismiss callback clears it.
	 */
	private var timePickerDialog: TimePickerDialogWrapper? = null

	abstract val statusBarStyle: SystemBarStyle
	abstract val backIcon: Int

	/**
	 * -1 marks a new day, which hides Delete and enables OK without any change; `getInt` yields 0
	 * when the extra is absent, so callers must pass -1 explicitly.
	 */
	private var settingsIndex = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Extras are required, and the `!!` throws if the activity is started without them.
		val intentData = intent.extras!!
		settingsIndex = intentData.getInt(ARG_INDEX)
		// A missing, empty or undecodable day falls back to `ScheduleItem.DEFAULT` rather than
		// failing.
		settingsInitial = intentData.getString(ARG_DAY)?.let {
			if (it.isEmpty()) null
			else try {
				scheduleJson.decodeFromString(ScheduleItem.serializer().nullable, it)
			}
			catch (e: Exception) {
				Log.w(ScheduleItem::class.java.name, e)
				BuildType.devFeatures.logs.showValidationExceptions
				null
			}
		} ?: ScheduleItem.DEFAULT

		// A restored edit takes precedence over the initial day, so the dirty state and OK
		// enablement persist across rotation.
		settings =
			savedInstanceState?.getString(STATE_DAY_MODIFIED)?.let {
				if (it.isEmpty()) null
				else try {
					scheduleJson.decodeFromString(ScheduleItem.serializer().nullable, it)
				}
				catch (e: Exception) {
					Log.w(ScheduleItem::class.java.name, e)
					BuildType.devFeatures.logs.showValidationExceptions
					null
				}
			} ?: settingsInitial

		// This must run after `settings` is assigned, because the options read its start and end
		// times.
		inflate()
		supportActionBar?.run {
			title = settings.typeToString(resources)
			setDisplayHomeAsUpEnabled(true)
			setHomeAsUpIndicator(backIcon)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString(STATE_DAY_MODIFIED, scheduleJson.encodeToString(ScheduleItem.serializer(), settings))
	}

	protected fun inflate() {
		val statusBarStyle = statusBarStyle
		// Only an exact match with `StatusStyle.light` selects the light layout; any other style
		// gets the dark one.
		val layoutId =
			if (statusBarStyle == StatusStyle.light) R.layout.view_toolbared_base_light
			else R.layout.view_toolbared_base_dark
		val root = layoutInflater.inflate(layoutId, null, false) as LinearLayout
		setContentView(root)
		val toolbar: Toolbar = root.findViewById(R.id.toolbar)
		toolbar.configureBackNavigation(this)
		val backgroundColor = ContextCompat.getColor(this, R.color.details_background)
		root.backgroundColor = backgroundColor

		val scrollView = BoundNestedScrollView(root.context)
		scrollView.boundTo(
			scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width),
			scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
		)
		root.addView(scrollView)

		// center the bounded scroll view horizontally within its parent
		val layoutParams = scrollView.layoutParams
		// The scroll view was just added to a `LinearLayout` root, so the `LinearLayout` branch is
		// the one taken here.
		when (layoutParams) {
			is FrameLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
			is LinearLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
			is RelativeLayout.LayoutParams -> layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
			else -> {
				Log.wtf("assert", "Unsupported ViewGroup\n$currentStackTrace")
				breakInDebug()
			}
		}
		// The params are reassigned so the view picks up the gravity or rule change.
		scrollView.layoutParams = layoutParams

		val content = LinearLayout(scrollView.context)
		content.orientation = LinearLayout.VERTICAL

		// Declared ahead of time so the start callback can update the end label; it is set before
		// any click can fire the callback.
		var optionEnd: HorizontalPairOption? = null

		val startOption = HorizontalPairOption(content.context)
		startOption.firstValue = startOption.resources.getString(R.string.telephony_day_starts)
		startOption.secondValue = settings.nonnullTimeStart.optionTime
		startOption.dividerVisible = false
		content.addView(startOption)
		val optionStart = startOption
			.onTimeChanged(true) { _, time ->
				when {
					// If the new start is after the end, the end moves to one hour later, capped
					// at the default end. For example, with the end at 09:00, a start of 10:00
					// sets the end to 11:00 unless the default end is earlier.
					time.rawMillis <= settings.nonnullTimeEnd.rawMillis ->
						settings = settings.copy(from = time)

					else -> {
						// one hour after the new start, but not past the default end
						val newEnd = RawTime(
							minOf(time.rawMillis + 3600000L, ScheduleItem.defaultEndTime.rawMillis)
						)
						settings = settings.copy(from = time, until = newEnd)
						optionEnd?.secondValue = newEnd.optionTime
					}
				}
				// Re-runs `onCreateOptionsMenu` so that OK's enabled state reflects the new times.
				invalidateOptionsMenu()
			}

		val endOption = HorizontalPairOption(content.context)
		endOption.firstValue = endOption.resources.getString(R.string.telephony_day_ends)
		endOption.secondValue = settings.nonnullTimeEnd.optionTime
		endOption.dividerVisible = true
		content.addView(endOption)
		optionEnd = endOption
			.onTimeChanged(false) { _, time ->
				when {
					// This mirrors the start case: an end before the start pulls the start to one
					// hour earlier, but no earlier than the default start.
					time.rawMillis >= settings.nonnullTimeStart.rawMillis ->
						settings = settings.copy(until = time)

					else -> {
						// one hour before the new end, but not before the default start
						val newStart = RawTime(
							maxOf(time.rawMillis - 3600000L, ScheduleItem.defaultStartTime.rawMillis)
						)
						settings = settings.copy(from = newStart, until = time)
						optionStart.secondValue = newStart.optionTime
					}
				}
				invalidateOptionsMenu()
			}

		scrollView.addView(content)

		adjustActivityInsets(
			statusBarStyle,
			scrollView,
			toolbar,
			content,
			navigationBarStyle = NavigationStyle.ofLight(backgroundColor)
		)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// OK requires a change (or a new day) and a start no later than the end; the cap at the
		// default times can still leave start after end, which disables OK.
		val new = settingsIndex == -1
		val dirty = new || settingsInitial != settings
		val timeOk = settings.nonnullTimeStart.rawMillis <= settings.nonnullTimeEnd.rawMillis
		val wannaEnable = dirty && timeOk
		menuInflater.inflate(R.menu.menu_telephony_day_edit, menu)
		menu.findItem(R.id.action_ok).apply {
			setIcon(menuOkIcon)
			enable(wannaEnable)
		}
		// A new day has nothing to delete, so the item is hidden.
		menu.findItem(R.id.action_delete).isVisible = !new
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				// No data is returned.
				setResult(RESULT_CANCELED)
				finish()
			}
			R.id.action_ok -> onSave()
			// Deletion goes through a confirmation fragment, which calls back into `onDelete` on
			// the host activity.
			R.id.action_delete -> ConfirmDialog().let {
				it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name)
			}
			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Forwards the change to the open picker, if there is one.
		timePickerDialog?.onConfigurationChanged()
	}

	private fun onSave() {
		setResult(
			RESULT_OK, Intent()
				.putExtra(ARG_INDEX, settingsIndex)
				.putExtra(ARG_DAY, scheduleJson.encodeToString(ScheduleItem.serializer(), settings))
		)
		finish()
	}

	private fun onDelete() {
		setResult(
			RESULT_DELETE, Intent()
				.putExtra(ARG_INDEX, settingsIndex)
		)
		finish()
	}

	private val RawTime.optionTime: String
		get() = Clock.formatTimeRaw(rawMillis)

	/**
	 * Makes the option open a time picker seeded with the current start or end. On confirmation it
	 * updates the label and passes the new time to `apply`, and it returns the receiver for
	 * chaining.
	 */
	private fun HorizontalPairOption.onTimeChanged(
		start: Boolean,
		apply: (HorizontalPairOption, RawTime) -> Unit
	): HorizontalPairOption {
		onClicked {
			val timeRaw = if (start) settings.nonnullTimeStart else settings.nonnullTimeEnd
			// A UTC calendar reads the hour and minute of `rawMillis` without any local offset,
			// and setting fields keeps every other component unchanged.
			val time = Calendar.getInstance(Clock.utcTimeZone).apply { timeInMillis = timeRaw.rawMillis }
			timePickerDialog = this@DaySettingsActivity.timePicker(
				hour = time[Calendar.HOUR_OF_DAY],
				minute = time[Calendar.MINUTE]
			) { hourOfDay, minute ->
				time[Calendar.HOUR_OF_DAY] = hourOfDay
				time[Calendar.MINUTE] = minute

				val timeRaw = RawTime(time.timeInMillis)
				this@onTimeChanged.secondValue = timeRaw.optionTime
				apply(this@onTimeChanged, timeRaw)
			}.onDismiss { timePickerDialog = null }.show()
		}
		return this
	}

	/**
	 * Cancel only dismisses; Delete dismisses and then calls `onDelete` when the host is a
	 * `DaySettingsActivity`.
	 */
	class ConfirmDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val context = requireContext()
			val builder = AlertDialog.Builder(context).logged
				.setMessage(R.string.telephony_call_receiver_day_delete_confirm)
				.setNegativeButton(R.string.btn_cancel) { d, _ -> d.dismiss() }
				.setPositiveButton(R.string.btn_delete) { d, _ ->
					d.dismiss()
					(activity as? DaySettingsActivity)?.onDelete()
				}
			return createThemedYesNo(builder)
		}
	}
}
