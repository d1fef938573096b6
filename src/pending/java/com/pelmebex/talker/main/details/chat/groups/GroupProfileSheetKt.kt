/*
 * Builds and refreshes the four card sheets of a group or channel profile: name, description,
 * options and members. updateGroupProfileSheet fills each sheet from the chat's type, the user's
 * presence and their role. It overwrites existing item slots by index, appends new ones and trims
 * any leftovers, so repeated calls on the same adapter update the sheets rather than duplicate
 * them. toReadableString supplies the role label shown under member names, and names and avatars
 * come from the VcardStorage resolved through Injekt.
 */
@file:JvmName("GroupProfileSheetKt")

package com.pelmebex.talker.main.details.chat.groups

import android.content.Context

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.NameCardSheetItem

import ellevio.config
import ellevio.settings
import ellevio.api.myAccount
import ellevio.messenger.AvatarType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.asAvatarType
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.actionItem
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.switchItem
import ellevio.config.ServerTogglesPreferences
import ellevio.utils.formatQuantityString

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Owners and admins get the same admin label; MEMBER and null both give null, so no role text
 * appears.
 */
fun ChatMemberRole?.toReadableString(context: Context): String? = when (this) {
	ChatMemberRole.OWNER -> context.getString(R.string.group_profile_role_admin)
	ChatMemberRole.ADMIN -> context.getString(R.string.group_profile_role_admin)
	else -> null
}

fun Context.updateGroupProfileSheet(adapter: CardSheetAdapter, chat: Chat) {
	val resources = resources
	val vcardStorage = Injekt.get<VcardStorage>()
	val memberMe = chat.memberMe
	// Any role other than MEMBER counts as privileged, so both OWNER and ADMIN pass; a null
	// memberMe never does.
	val havePrivilegies = memberMe != null && memberMe.chatRole != ChatMemberRole.MEMBER

	// This sheet only ever holds slot 0, which is replaced on refresh so the item keeps its
	// position.
	adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, id = GroupProfileSheet.NAME_SHEET).updateItems { sheet ->
		val item = NameCardSheetItem(sheet = sheet,
			placeholder = chat.chatId,
			avatarType = chat.type.asAvatarType,
			name = FullName(chat.topic),
			status = when (chat.type) {
				// For channels, a kicked user sees the kicked notice instead of the channel type;
				// otherwise the inner when picks the open or closed label.
				ChatType.OPEN_CHANNEL,
				ChatType.CLOSED_CHANNEL -> if (chat.presence == ChatPresence.KICKED)
					resources.getString(R.string.group_profile_you_kicked)
				else
					when (chat.type) {
						ChatType.OPEN_CHANNEL -> resources.getString(R.string.channel_profile_type_open)
						ChatType.CLOSED_CHANNEL -> resources.getString(R.string.channel_profile_type_closed)
						else -> resources.getString(R.string.channel_profile_type)
					}
				else -> when (chat.presence) {
					ChatPresence.INVITED,
					ChatPresence.ACTIVE -> resources.formatQuantityString(R.plurals.chat_members_count, chat.members?.size ?: 0)
					ChatPresence.INACTIVE -> resources.getString(R.string.group_profile_you_left)
					ChatPresence.KICKED -> resources.getString(R.string.group_profile_you_kicked)
				}
			},
			avatarUri = chat.avatarUri)
		// Existing slots are replaced in place, missing ones are appended
		if (sheet.items.size > 0) sheet.updateItem(0, item) else sheet.addItem(item)
	})

	adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, withMarginTop = true, updatePaddingBottom = 0,
		id = GroupProfileSheet.DESCRIPTION_SHEET).updateItems { sheet ->
		var l = 0
		if (chat.description.isNotBlank()) {
			val item = DescriptionCardSheetItem(sheet,
				resources.getString(when (chat.type) {
					ChatType.OPEN_CHANNEL,
					ChatType.CLOSED_CHANNEL -> R.string.channel_about
					else -> R.string.group_about
				}),
				chat.description)
			if (l < sheet.items.size) sheet.updateItem(l, item) else sheet.addItem(item)
			l++
		}

		// The history row needs a group chat, a privileged user and the server toggle all at once.
		if (chat.type == ChatType.GROUP_CHAT
			&& havePrivilegies
			&& config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.HISTORY_VISIBILITY)) {
			val item = sheet.actionItem(resources.getString(R.string.history_visibility),
				resources.getString(if (chat.showPreviousHistory) R.string.history_visibility_visible
				else R.string.history_visibility_hidden),
				R.string.history_visibility)
			if (l < sheet.items.size) sheet.updateItem(l, item) else sheet.addItem(item)
			l++
		}

		// Drops slots left over from an earlier, longer refresh; if both conditions fail, l is 0
		// and the sheet is left empty.
		sheet.trimItems(l)
	})

	adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, withMarginTop = true,
		id = GroupProfileSheet.OPTIONS_SHEET).updateItems { sheet ->
		var n = 0
		// The media row is written first, so n is at least 1 and this sheet always keeps at least
		// one item.
		val mediaItem = sheet.actionItem(resources.getString(R.string.chat_media),
			id = R.string.chat_media)
		if (n < sheet.items.size) sheet.updateItem(n, mediaItem) else sheet.addItem(mediaItem)
		n++

		if (chat.presence == ChatPresence.ACTIVE) {
			// The switch is on when the chat has no mute set.
			val item = sheet.switchItem(resources.getString(R.string.mute_notifications),
				chat.mute == null,
				R.string.mute_notifications)
			if (n < sheet.items.size) sheet.updateItem(n, item) else sheet.addItem(item)
			n++
		}

		// The chat link needs active presence, privileges and the server toggle.
		if (chat.presence == ChatPresence.ACTIVE
			&& havePrivilegies
			&& config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.CHAT_LINK)) {
			val item = sheet.actionItem(resources.getString(R.string.chat_link), id = R.string.chat_link)
			if (n < sheet.items.size) sheet.updateItem(n, item) else sheet.addItem(item)
			n++
		}

		sheet.trimItems(n)
	})

	adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(resources.getString(when (chat.type) {
		ChatType.OPEN_CHANNEL,
		ChatType.CLOSED_CHANNEL -> R.string.new_channel_subscribers
		else -> R.string.group_profile_participants
	}),
		withMarginTop = false,
		updatePaddingTop = resources.getDimensionPixelOffset(R.dimen.static_margin_12),
		id = GroupProfileSheet.MEMBERS_SHEET).updateItems { sheet ->
		var n = 0
		// The add row is hidden only when the chat is a closed channel and the viewer is not
		// privileged.
		if (chat.type != ChatType.CLOSED_CHANNEL || havePrivilegies) {
			val item = ChatMemberCardSheetItem(sheet, null,
				FullName(resources.getString(when (chat.type) {
					ChatType.OPEN_CHANNEL,
					ChatType.CLOSED_CHANNEL -> R.string.new_channel_subscribers_add
					else -> R.string.add_group_member_activity
				})),
				null,
				AvatarType.CONTACT,
				null,
				R.drawable.group_chat_edit_add_member,
				null)
			if (n < sheet.items.size) sheet.updateItem(n, item) else sheet.addItem(item)
			n++
		}

		// The current user comes right after the optional add row, labelled with the "you" string,
		// their own avatar and a role from memberMe.
		val myVcard = vcardStorage.vcard(myAccount)
		val meItem = ChatMemberCardSheetItem(sheet, myAccount,
			FullName(resources.getString(R.string.group_profile_you)),
			memberMe?.chatRole.toReadableString(this@updateGroupProfileSheet),
			AvatarType.CONTACT,
			myVcard.avatarUri,
			null,
			null)
		if (n < sheet.items.size) sheet.updateItem(n, meItem) else sheet.addItem(meItem)
		n++

		val pairs = chat.members?.map {
			it to vcardStorage.vcard(it.account)
		}?.toTypedArray()
		if (pairs != null) {
			val sortByFirstName = settings.sortByFirstName
			// Members are sorted by display name, with the sortByFirstName setting passed to the
			// comparison.
			pairs.sortWith(Comparator { p0, p1 ->
				p0.second.displayName.compareTo(p1.second.displayName, sortByFirstName)
			})
			for ((member, vcard) in pairs) {
				// The current account is skipped because it already has the meItem slot.
				if (member.account != myAccount) {
					// Deleted vcards get the deleted avatar, and the more icon appears only for
					// privileged viewers on rows that are not owners.
					val item = ChatMemberCardSheetItem(sheet, member.account,
						vcard.displayName,
						member.chatRole.toReadableString(this@updateGroupProfileSheet),
						if (vcard.type == VcardType.DELETED) AvatarType.DELETED else AvatarType.CONTACT,
						vcard.avatarUri,
						null,
						if (havePrivilegies && member.chatRole != ChatMemberRole.OWNER)
							R.drawable.group_chat_edit_more else null)
					if (n < sheet.items.size) sheet.updateItem(n, item) else sheet.addItem(item)
					n++
				}
			}
		}

		// Removes slots past n that belong to members who have since left.
		sheet.trimItems(n)
	})
}
