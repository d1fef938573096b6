/*
 * Builds the contacts settings page as two rows, sort order and name display order, each showing
 * its current choice as the summary. Tapping a row opens a single-choice dialog preset to the
 * stored value, where index 0 means first name and index 1 means last name. Only OK hands the
 * choice to a callback, which writes the setting, refreshes the summary and saves. Cancel leaves
 * everything unchanged.
 */
package com.pelmebex.talker.settings.details

import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings
import ellevio.messenger.MutableAppSettings
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.value
import ellevio.ui.helpers.dip
import ellevio.utils.createThemedYesNo

class ContactsFragment: SettingsPage() {
	/**
	 * Both dialogs share this pending choice: 0 is the first listed option, 1 the second, and -1
	 * until a dialog has been opened. Each dialog resets it when opened, so a value left by the
	 * other row never carries over.
	 */
	private var selectedIndex = -1

	override val titleResId = R.string.settings_contacts

	override fun inflateSettings(parent: ViewGroup) {
		val masterSettings = activity as? MasterDetailSettings ?: return
		val contacts = masterSettings.settings.contacts

		parent.value {
			titleResource = R.string.settings_contacts_sort_order
			summaryResource = getSortOrderResource(contacts)

			withDivider(true)

			// The summary is recomputed after the write so the row shows the value just chosen.
			onSortOrderChanged(this) { option, sortByFirstName ->
				contacts.sortByFirstName = sortByFirstName
				option.summaryResource = getSortOrderResource(contacts)

				masterSettings.saveSettings(false)
			}
		}

		parent.value {
			titleResource = R.string.settings_contacts_display_order
			summaryResource = getDisplayOrderResource(contacts)

			withDivider(true)

			onDisplayOrderChanged(this) { option, displayFirstLast ->
				contacts.showFirstNameThenLastName = displayFirstLast
				option.summaryResource = getDisplayOrderResource(contacts)

				masterSettings.saveSettings(false)
			}
		}

		parent.separator {
			type = SeparatorOption.Type.Last
			thickness = context.dip(8)
		}
	}

	/**
	 * Maps the boolean sort flag to the string shown as the row summary.
	 */
	@StringRes
	private fun getSortOrderResource(contacts: MutableAppSettings.ContactsSettings): Int {
		return if (contacts.sortByFirstName)
			R.string.settings_contacts_sort_by_firstname
		else
			R.string.settings_contacts_sort_by_lastname
	}

	@StringRes
	private fun getDisplayOrderResource(contacts: MutableAppSettings.ContactsSettings): Int {
		return if (contacts.showFirstNameThenLastName)
			R.string.settings_contacts_display_first_last
		else
			R.string.settings_contacts_display_last_first
	}

	/**
	 * The stored value is read on each click rather than once at inflation, so the dialog reflects
	 * changes made since the page was built. Example: sortByFirstName is false, so the dialog
	 * opens on index 1; the user picks the first item (which = 0) and taps OK, so onChange
	 * receives true.
	 */
	private fun onSortOrderChanged(option: ValueOption, onChange: (ValueOption, Boolean) -> Unit) {
		val contacts = settings.contacts
		option.onClicked {
			selectedIndex = if (!contacts.sortByFirstName) 1 else 0

			// The order here must match the index rule above: first name at 0, last name at 1.
			val dialogChoices = arrayOf(
				R.string.settings_contacts_sort_by_firstname,
				R.string.settings_contacts_sort_by_lastname
			)
			val dialogBuilder = AlertDialog.Builder(option.context)
				.setTitle(option.resources.getString(R.string.settings_contacts_sort_order))
				.setSingleChoiceItems(
					dialogChoices.map { resId -> option.resources.getString(resId) }.toTypedArray(),
					selectedIndex
				) { _, which ->
					selectedIndex = which
				}
				.setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
				.setPositiveButton(R.string.btn_ok) { dialog, _ ->
					onChange(option, selectedIndex == 0)
					dialog.dismiss()
				}

			dialogBuilder.createThemedYesNo().show()
		}
	}

	/**
	 * Same dialog flow as the sort order dialog, but for whether names are shown first-then-last
	 * (index 0) or last-then-first (index 1).
	 */
	private fun onDisplayOrderChanged(option: ValueOption, onChange: (ValueOption, Boolean) -> Unit) {
		val contacts = settings.contacts
		option.onClicked {
			// Index 0 is preselected when names are currently shown first-then-last.
			selectedIndex = if (!contacts.showFirstNameThenLastName) 1 else 0

			val dialogChoices = arrayOf(
				R.string.settings_contacts_display_first_last,
				R.string.settings_contacts_display_last_first
			)
			val dialogBuilder = AlertDialog.Builder(option.context)
				.setTitle(option.resources.getString(R.string.settings_contacts_display_order))
				.setSingleChoiceItems(
					dialogChoices.map { resId -> option.resources.getString(resId) }.toTypedArray(),
					selectedIndex
				) { _, which ->
					selectedIndex = which
				}
				.setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
				.setPositiveButton(R.string.btn_ok) { dialog, _ ->
					onChange(option, selectedIndex == 0)
					dialog.dismiss()
				}

			dialogBuilder.createThemedYesNo().show()
		}
	}
}
