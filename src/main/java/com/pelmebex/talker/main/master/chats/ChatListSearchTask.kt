/*
 * Filters the chat list against a search query off the main thread, then publishes the result to
 * the adapter on the UI thread. Chat items are kept when their display name contains all the
 * search tokens. When the adapter is configured for roster search, contacts that can chat and have
 * no private chat in the list are turned into new private-chat items. The combined list is then
 * re-sorted. The adapter is the shared state: its chatList is replaced, its pinned list is cleared
 * and the view is reloaded.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.settings
import ellevio.messenger.ChatType
import ellevio.messenger.MuteOptions
import ellevio.messenger.RosterContact
import ellevio.utils.AnkoAsyncContext
import ellevio.utils.containsAll
import ellevio.utils.splitSearchTokens
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiThread

internal class ChatListSearchTask(
        private val query: String,
        private val list: List<ChatListItemViewModel>,
        private val adapter: ChatListAdapter,
        private val roster: Map<String, RosterContact>
) : (AnkoAsyncContext<ChatListAdapter>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<ChatListAdapter>) {
        // Split search query into words
        val searchTerms = query.splitSearchTokens().mapNotNull { it.takeIfNotEmpty() }.takeIf { it.isNotEmpty() } ?:
                // If no words remain, search for the whole query
                listOf(query)

        // IDs of private chats already in the list
        val chatIdsMap = list.mapTo(hashSetOf()) {
            // Non-private chats map to null, so the set can hold one null entry; only private chat
            // IDs matter for the roster check below.
            if (it.type == ChatType.PRIVATE_CHAT) it.chatId else null
        }

        // The setting is read once, so chat names and roster vcard names are rendered in the same
        // order that matching uses.
        val privateNamesFirst = settings.showFirstNameThenLastName

        val filteredData = list.asSequence() // Filter through current chat list
                .filter { it.displayName.toString(privateNamesFirst).containsAll(searchTerms, true) }
                .toMutableList()

        // A roster contact is skipped if it lacks FLAG_CANCHAT, is the fixed service account, or
        // already has a private chat in the list, so no contact appears twice.
        if (adapter.configuration.searchInRoster) {
            // Add matching roster contacts that have no private chat in the list yet
            roster.asSequence()
                    .filter { (_, contact) ->
                        val flagged = contact.flags and RosterContact.FLAG_CANCHAT == RosterContact.FLAG_CANCHAT
                        val notFavorites = contact.account != "mango@telecom.favorite.service"
                        flagged && notFavorites && contact.account !in chatIdsMap
                    }
                    .map { (_, contact) -> contact to adapter.vcards.vcard(contact.account) }
                    .filter { (_, vcard) ->
                        vcard.displayName.toString(privateNamesFirst).containsAll(searchTerms, true)
                    }
                    .mapTo(filteredData) { (contact, vcard) ->
                        ChatListItemViewModel(
                                contact.account,
                                null,
                                ChatType.PRIVATE_CHAT,
                                vcard.displayName,
                                vcard.avatarUri,
                                null,
                                null,
                                null,
                                0,
                                false,
                                0L,
                                MuteOptions.NO_MUTES,
                                false
                        )
                    }

            // Sorting happens only in this branch, so without roster search the filtered chats
            // keep their original list order.
            adapter.sortChatList(filteredData)
        }

        // Adapter fields are written only inside this UI-thread block.
        asyncContext.uiThread {
            adapter.chatList = filteredData
            adapter.pinnedChatList = emptyList()

            adapter.reloadAdapter()

            // One-shot flag: it is cleared here, so only the first result after a query change
            // scrolls back to the top.
            if (adapter.resetScrollAfterSearchQueryChange) {
                adapter.resetScrollAfterSearchQueryChange = false
                adapter.recyclerView?.scrollToPosition(0)
            }
        }
    }
}
