/*
 * Builds or refreshes three card sheets of a group or channel profile from a `Chat` and its
 * `ChatOptions`. The sheets are a header with the name card and optional description, an options
 * list, and a member list, using sheet ids 1, 3 and 4. In each sheet a running position is filled
 * by updating the existing item or appending a new one, and the tail beyond it is trimmed, so
 * repeated calls reuse rows. `addIfNewOrRemoveIfEmpty` decides whether each built sheet is added
 * to the adapter or removed from it.
 */
package com.pelmebex.talker.main.details.chat.groups
import android.content.Context
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.NameCardSheetItem
import ellevio.api.myAccount
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.AvatarType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatOptions
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.asAvatarType
import ellevio.settings
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.actionItem
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.switchItem
import ellevio.utils.formatQuantityString
import ellevio.utils.getStringValue
import ellevio.utils.supportsVideoInChat
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Sheet ids for the profile; `updateGroupProfileSheet` passes the values 1, 3 and 4 as literals.
 */
object GroupProfileSheet {
    const val NAME_SHEET = 1
    const val DESCRIPTION_SHEET = 2
    const val OPTIONS_SHEET = 3
    const val MEMBERS_SHEET = 4
}

/**
 * Only owners and admins get the admin label; `MEMBER`, any other role and a null receiver give
 * null.
 */
fun ChatMemberRole?.toReadableString(context: Context): String? = when(this) {
    ChatMemberRole.OWNER, ChatMemberRole.ADMIN -> context.getString(R.string.group_profile_role_admin)
    else -> null
}

// Each item is updated in place when its position already exists, otherwise appended;
// the surplus items are trimmed at the end.
fun Context.updateGroupProfileSheet(
    adapter: CardSheetAdapter, chat: Chat, chatOptions: ChatOptions
) {
    val resources = resources
    val vcardStorage = Injekt.get<VcardStorage>()
    val memberMe = chat.memberMe
    // True for any role except `MEMBER`, including a null role, since null != MEMBER; false when
    // the user has no member entry at all.
    val permissionsToManage = memberMe?.let {
        it.chatRole != ChatMemberRole.MEMBER
    } ?: false

    with(adapter) {
        // The header sheet has a null title: slot 0 is always the name card, and slot 1 holds the
        // description card when there is one.
        addIfNewOrRemoveIfEmpty(cardsheet(null, id = 1).updateItems {
            // For channels the subtitle is a subscriber count, or the kicked text when kicked; for
            // other chat types it follows presence.
            val description = when (chat.type) {
                ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL ->
                    if (chat.presence == ChatPresence.KICKED) resources.getString(R.string.group_profile_you_kicked)
                    else resources.formatQuantityString(
                        R.plurals.new_channel_subscribers_count, (chat.members?.size ?: 0)
                    )
                else -> when(chat.presence) {
                    // `NONE` yields an empty subtitle.
                    ChatPresence.NONE -> ""
                    ChatPresence.INVITED, ChatPresence.ACTIVE ->
                        resources.formatQuantityString(
                            R.plurals.chat_members_count, (chat.members?.size ?: 0))
                    ChatPresence.INACTIVE -> resources.getString(R.string.group_profile_you_left)
                    ChatPresence.KICKED -> resources.getString(R.string.group_profile_you_kicked)
                }
            }
            val nameCard = NameCardSheetItem(
                it, chat.chatId, chat.type.asAvatarType, FullName(chat.topic),
                description,
                chat.avatarUri
            )
            if (0 < it.items.size) it.updateItem(0, nameCard) else it.addItem(nameCard)

            if (chat.description.isNotBlank()) {
                val descriptionCard = DescriptionCardSheetItem(
                    it, resources.getString(R.string.group_description_label), chat.description)
                if (1 < it.items.size) it.updateItem(1, descriptionCard) else it.addItem(descriptionCard)
            }
            // If the description became blank since the last refresh, the sheet still has 2 items,
            // and trimming to 1 drops the stale description card.
            it.trimItems(if (chat.description.isBlank()) 1 else 2)
        })

        addIfNewOrRemoveIfEmpty(cardsheet(null, id = 3).updateItems {
            // Items are always placed in the same order, so the counter is both the next slot and
            // the final item count.
            var counter = 0

            // The media entry is unconditional and always occupies slot 0.
            val mediaItem = it.actionItem(resources.getString(R.string.chat_media), id = R.string.chat_media)
            if (counter < it.items.size) it.updateItem(counter, mediaItem) else it.addItem(mediaItem)
            counter++

            if (chat.presence == ChatPresence.ACTIVE) {
                // Summary of mute flags: with `muteMessages` false, all messages notify; with it
                // true, both mentions and replies muted gives off. With `muteMentions` true and
                // `muteReplies` false the result is replies only, and with neither muted it is
                // mention or reply.
                val notifications = when {
                    !chat.mutes.muteMessages -> getStringValue(R.string.message_notifications_all)
                    chat.mutes.muteMentions && chat.mutes.muteReplies -> getStringValue(R.string.message_notifications_off)
                    chat.mutes.muteMentions -> getStringValue(R.string.message_notifications_replies)
                    chat.mutes.muteReplies -> getStringValue(R.string.message_notifications_mentions)
                    else -> getStringValue(R.string.message_notifications_mention_or_reply)
                }
                // Group chats get an action row carrying the summary text; other types get a plain
                // switch that is on when messages are not muted.
                val notificationsItem = if (chat.type == ChatType.GROUP_CHAT) {
                    it.actionItem(
                        resources.getString(R.string.message_notifications),
                        notifications,
                        R.string.message_notifications)
                } else {
                    it.switchItem(
                        resources.getString(R.string.message_notifications),
                        !chat.mutes.muteMessages,
                        R.string.message_notifications)
                }
                if (counter < it.items.size) it.updateItem(counter, notificationsItem) else it.addItem(notificationsItem)
                counter++
            }

            // `disableInvite` is nullable, and null counts as invites allowed.
            if (chatOptions.disableInvite != true) {
                // The link entry needs an active presence, manage rights and the server's
                // `CHAT_LINK` feature.
                if (chat.presence == ChatPresence.ACTIVE && permissionsToManage &&
                config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.CHAT_LINK)
                ) {
                    val linkItem = it.actionItem(
                        resources.getString(R.string.chat_link),
                        id = R.string.chat_link)
                    if (counter < it.items.size) it.updateItem(counter, linkItem) else it.addItem(linkItem)
                    counter++
                }
            }

            if (supportsVideoInChat(chat.type, chatOptions)) {
                val conferenceItem = it.actionItem(
                    resources.getString(R.string.conferences_create_link_header),
                    id = R.string.conferences_create_link_header)
                if (counter < it.items.size) it.updateItem(counter, conferenceItem) else it.addItem(conferenceItem)
                counter++
            }

            // Drops rows whose conditions no longer hold. For example, if the user stops being
            // active, 4 earlier rows may shrink to 2 or 3.
            it.trimItems(counter)
        })

        // The member sheet is titled subscribers for channels and participants otherwise.
        addIfNewOrRemoveIfEmpty(cardsheet(
            when(chat.type) {
                ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL ->
                    resources.getString(R.string.new_channel_subscribers)
                else -> resources.getString(R.string.group_profile_participants)
            },
            id = 4
        ).updateItems {

            var counter = 0

            // The add row is hidden when invites are disabled; in closed channels it also needs
            // manage rights.
            if (
                chatOptions.disableInvite != true && (
                        chat.type != ChatType.CLOSED_CHANNEL || permissionsToManage
                    )
            ) {
                val addDescription = when(chat.type) {
                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL ->
                        resources.getString(R.string.new_channel_subscribers_add)
                    else ->
                        resources.getString(R.string.add_group_member_activity)
                }
                // The add row has no account and uses the add-member drawable, so it always sits
                // at slot 0 when shown.
                val addItem = ChatMemberCardSheetItem(it, null, true,
                                                      FullName(addDescription),
                                                      null,
                                                      AvatarType.CONTACT,
                                                      null,
                                                      R.drawable.group_chat_edit_add_member,
                                                      null)
                if (counter < it.items.size) it.updateItem(counter, addItem) else it.addItem(addItem)
                counter++
            }

            // The current user's row is always present, right after the optional add row, and is
            // labelled with the "you" string and the user's own role.
            val myVcard = vcardStorage.vcard(myAccount)
            val myItem = ChatMemberCardSheetItem(it, myAccount, false,
                                                 FullName(resources.getString(R.string.group_profile_you)),
                                                 memberMe?.chatRole.toReadableString(this@updateGroupProfileSheet),
                                                 AvatarType.CONTACT,
                                                 myVcard.avatarUri,
                                                 null,
                                                 null)
            if (counter < it.items.size) it.updateItem(counter, myItem) else it.addItem(myItem)
            counter++

            val myChatMembers = chat.members
            // Each member is paired with its vcard once, so sorting and binding read display names
            // without further lookups.
            val chatVcards = myChatMembers?.map { chatMember ->
                chatMember to vcardStorage.vcard(chatMember.account)
            }

            // The sort works on an array copy, ordering by vcard display name with the
            // `sortByFirstName` setting passed to the comparison.
            chatVcards?.toTypedArray()?.apply {
                val options = settings.sortByFirstName
                sortWith { first, second ->
                    first.second.displayName.compareTo(second.second.displayName, options)
                }
                // The current account is skipped here because it already has its row above.
                forEach { (chatMember, chatVcard) ->
                    if (chatMember.account != myAccount) {
                        // The trailing drawable appears only when the user can manage members and
                        // the member is not the owner; guests get false for the third argument.
                        val memberItem = ChatMemberCardSheetItem(it, chatMember.account,
                                                                 chatVcard.type != VcardType.GUEST,
                                                                 chatVcard.displayName,
                                                                 chatMember.chatRole.toReadableString(this@updateGroupProfileSheet),
                                                                 chatVcard.type.asAvatarType,
                                                                 chatVcard.avatarUri,
                                                                 null,
                                                                 if (permissionsToManage && chatMember.chatRole != ChatMemberRole.OWNER)
                                                                     R.drawable.group_chat_edit_more
                                                                 else null)
                        if (counter < it.items.size) it.updateItem(counter, memberItem) else it.addItem(memberItem)
                        counter++
                    }
                }
            }

            // Rows left over from members who have since left are removed.
            it.trimItems(counter)
        })
    }
}
