/*
 * Builds the chat settings page as two switches, a read-all action row and two separators, added
 * to the parent in that order. Each switch starts from the stored chat value, and every toggle
 * writes the new state back into the settings object and saves at once. The action row only opens
 * the mark-all-read dialog and changes no setting itself.
 */
package com.pelmebex.talker.settings.details

import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings
import ellevio.ui.dialogs.MarkReadAllDialog
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.switch
import ellevio.ui.dsl.value
import ellevio.ui.helpers.dip

class ChatsFragment: SettingsPage() {
	override val titleResId = R.string.settings_chats

	override fun inflateSettings(parent: ViewGroup) {
		// Nothing is added to the page unless the hosting activity is a MasterDetailSettings,
		// since that activity's saveSettings is what persists every change below.
		val masterSettings = activity as? MasterDetailSettings ?: return
		val chats = settings.chats

		parent.switch {
			titleResource = R.string.settings_chats_typing
			summaryResource = R.string.settings_chats_typing_summary
			init(chats.sendTyping)
			withDivider(true)
			onChanged { _, state ->
				chats.sendTyping = state
				// Saving right after the assignment means a toggle is stored even if the page is
				// left at once.
				masterSettings.saveSettings(false)
			}
		}

		parent.switch {
			titleResource = R.string.settings_chats_sync_on_push
			summaryResource = R.string.settings_chats_sync_on_push_summary
			init(chats.syncOnPush)
			withDivider(true)
			onChanged { _, state ->
				chats.syncOnPush = state
				masterSettings.saveSettings(false)
			}
		}

		parent.separator {
			type = SeparatorOption.Type.Middle
		}

		parent.value {
			titleResource = R.string.settings_chats_mark_read
			summaryResource = R.string.settings_chats_mark_read_description
			withDivider(false)
			onClicked {
				// The dialog is built from the clicked view's context.
				MarkReadAllDialog.show(it.context)
			}
		}

		parent.separator {
			type = SeparatorOption.Type.Last
			thickness = context.dip(8)
		}
	}
}
