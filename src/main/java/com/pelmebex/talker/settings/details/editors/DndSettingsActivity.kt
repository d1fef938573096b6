/*
 * Shows a screen where the user picks when do-not-disturb should end, either a preset period or a
 * custom date and time, and returns that moment to the caller as an epoch-millisecond extra.
 * Tapping a row in the list calls onDndOptionSelected. A preset is selected at once, while the
 * custom choice runs a date picker, then a time picker, keeping the picked date in pendingTime
 * between the two. The fields checkedId and tillTime drive both the OK button and the row
 * checkmarks, and configureUI refreshes both after each change.
 */
package com.pelmebex.talker.settings.details.editors

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityDndSettingsBinding
import java.util.Calendar
import java.util.concurrent.TimeUnit
import ellevio.singletons.Clock
import ellevio.ui.dialogs.DateTimeMaterialPicker
import ellevio.ui.dialogs.TimePickerFragment
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.FragmentWithResult
import ellevio.utils.appendStyled
import ellevio.utils.configureBackNavigation
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.toStyledText

class DndSettingsActivity : AppCompatActivity(), TimePickerFragment.Listener {

	companion object {
		/**
		 * Intent extra key for the chosen end moment in milliseconds.
		 */
		const val RESULT_TILL_TIME = "arg1"

		fun startForResult(fragment: FragmentWithResult, requestCode: Int) {
			fragment.startActivityForResult2(
				Intent(fragment.context, DndSettingsActivity::class.java), requestCode)
		}
	}

	private lateinit var binding: ActivityDndSettingsBinding

	/**
	 * Each id is a string resource that serves as both the row label and the selection key. The
	 * value is a length in minutes. The custom entry has value 0 because its end comes from
	 * tillTime instead.
	 */
	private val timeouts = listOf(
		Timeout(R.string.period15m, 15),
		Timeout(R.string.period30m, 30),
		Timeout(R.string.period1h, 60),
		Timeout(R.string.period2h, 120),
		Timeout(R.string.period4h, 240),
		Timeout(R.string.period8h, 480),
		Timeout(R.string.period24h, 1440),
		Timeout(R.string.period_custom, 0)
	)

	/**
	 * End moment of a custom choice. It is set only after a time is picked and is cleared when a
	 * preset is chosen.
	 */
	private var tillTime: Calendar? = null
	/**
	 * Date picked for custom, held until a time is picked for it.
	 */
	private var pendingTime: Calendar? = null
	/**
	 * The -1 value means nothing is chosen yet, which keeps OK disabled.
	 */
	private var checkedId: Int = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityDndSettingsBinding.inflate(layoutInflater).apply {
			setContentView(root)

			adjustActivityInsets(
				StatusStyle.dark,
				scrollView,
				toolbar,
				contentFrame,
				navigationBarStyle = NavigationStyle.settings
			)
			toolbar.configureBackNavigation(this@DndSettingsActivity)

			// The result defaults to cancelled, so leaving by back or home reports no choice.
			setResult(Activity.RESULT_CANCELED)

			periodOptions.apply {
				// The list sits inside scrollView, so the outer view does the scrolling.
				isNestedScrollingEnabled = false
				layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
				adapter = DndOptionsAdapter()
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_ok, menu)
		// configureUI calls invalidateOptionsMenu, which re-runs this check after each selection.
		val visible = checkedId != -1
		menu.findItem(R.id.action_ok)?.enable(visible)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				finish()
				return true
			}
			R.id.action_ok -> {
				// For a preset such as 2h, the result is Clock.utc() plus 120 × 60,000 = 7,200,000
				// ms. An id with no matching entry adds 0.
				val time = if (checkedId == R.string.period_custom) {
					tillTime?.timeInMillis
				} else {
					val timeout = timeouts.find { it.id == checkedId }
					Clock.utc() + TimeUnit.MINUTES.toMillis(timeout?.value?.toLong() ?: 0)
				}
				setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_TILL_TIME, time))
				finish()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun configureUI() {
		binding.periodOptions.adapter?.notifyDataSetChanged()
		invalidateOptionsMenu()
	}

	internal fun onDndOptionSelected(id: Int) {
		if (id == R.string.period_custom) {
			// checkedId is left unchanged here, so cancelling either picker keeps the previous
			// selection.
			DateTimeMaterialPicker.pickDateFromNow(Clock.startOfTheDay(Clock.local())) {
				year, month, dayOfMonth -> onDateSelected(year, month, dayOfMonth)
			}.show(supportFragmentManager, "pickDate")
		} else {
			this.checkedId = id
			this.tillTime = null
			configureUI()
		}
	}

	private fun onDateSelected(year: Int, month: Int, dayOfMonth: Int) {
		val calendar = Calendar.getInstance()
		// A time from an earlier custom choice is reused as the picker default. Otherwise the
		// picker starts at the current hour and minute.
		tillTime?.let {
			calendar.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
			calendar.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
		}
		calendar.set(Calendar.YEAR, year)
		calendar.set(Calendar.MONTH, month)
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

		pendingTime = calendar

		configureUI()

		val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
		val minute = calendar.get(Calendar.MINUTE)
		TimePickerFragment.new(hourOfDay, minute, R.string.action_ok).show(supportFragmentManager, "pickTime")
	}

	override fun onTimeSelected(tag: String?, hourOfDay: Int, minute: Int) {
		// A time callback with no pending date is ignored.
		val time = pendingTime ?: return
		val now = Calendar.getInstance()
		time.apply {
			set(Calendar.HOUR_OF_DAY, hourOfDay)
			set(Calendar.MINUTE, minute)
			// A moment in the past is clamped to now
			if (timeInMillis < now.timeInMillis) {
				timeInMillis = now.timeInMillis
			}
		}
		tillTime = time
		pendingTime = null
		// Custom becomes the checked option only once both date and time are known.
		checkedId = R.string.period_custom
		configureUI()
	}

	class Timeout(
		val id: Int,
		val value: Int
	)

	inner class DndOptionsAdapter : RecyclerView.Adapter<DndOptionView>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DndOptionView {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dnd_settings, parent, false)
			return DndOptionView(view)
		}

		override fun getItemCount() = timeouts.size

		override fun onBindViewHolder(holder: DndOptionView, position: Int) {
			holder.bind(timeouts[position].id)
		}
	}

	inner class DndOptionView(view: View) : RecyclerView.ViewHolder(view) {
		val title: TextView = view.findViewById(R.id.title)
		val checkmark: ImageView = view.findViewById(R.id.checkmark)

		/**
		 * Holders are recycled, so bind updates this id and the single click listener reads the
		 * current value.
		 */
		var itemId = -1

		init {
			view.setOnClickOnceListener { onDndOptionSelected(itemId) }
		}

		fun bind(id: Int) {
			this.itemId = id
			val date = tillTime
			// The custom row shows its end time as a styled second line, but only after a custom
			// time exists.
			if (id == R.string.period_custom && date != null) {
				val format = DateUtils.formatDateTime(
					this@DndSettingsActivity,
					date.timeInMillis,
					DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME)
				title.text = itemView.context.getText(id)
					.toStyledText(itemView.context, R.style.ListTextStyle)
					.appendStyled(itemView.context, "\n", R.style.ListTextStyle)
					.appendStyled(itemView.context, resources.getString(R.string.dnd_till_format, format), R.style.ListSubtextStyle)
			} else {
				title.text = itemView.context.getText(id)
			}
			// INVISIBLE keeps the checkmark's space, so the row layout doesn't shift.
			checkmark.visibility = if (id == checkedId) View.VISIBLE else View.INVISIBLE
		}
	}
}
