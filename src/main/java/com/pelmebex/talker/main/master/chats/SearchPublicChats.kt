/*
 * Runs one public chat search for the adapter: it waits 600 ms, queries chatting, and fills
 * foundPublicChats with chats that are not already stored and that the profile permits. The
 * adapter is reloaded before the wait, so the progress row can show, and again after the results
 * are set. A cancellation during the wait is logged and rethrown, which ends the search before it
 * queries. The results are converted with toViewModel and ordered with the adapter's current
 * comparator.
 */
package com.pelmebex.talker.main.master.chats

import kotlinx.coroutines.delay
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.singletons.Log

internal suspend fun ChatListAdapter.searchPublicChats(text: String?) {
    // A null or blank query leaves the results and the adapter untouched.
    if (text.isNullOrBlank()) { return }

    Log.d(ChatListAdapter.TAG, "#clist #search public $text @debounce")

    reloadAdapter()

    // The debounce window. A cancelled caller stops here, so only the last query in a burst
    // reaches the server.
    try {
        delay(600)
    } catch (e: Throwable) {
        Log.d(ChatListAdapter.TAG, "#clist #search public $text @catch - $e")
        throw e
    }

    Log.d(ChatListAdapter.TAG, "#clist #search public $text @call")

    // a failed search is logged and treated as no results
    val chats: List<Chat> = try {
        chatting.searchPublicChat(text)
    } catch (e: Throwable) {
        Log.e("Utils.suppress", e)
        emptyList()
    }

    // The permissions are read once, so every result is judged by the same flags.
    val publicChatSearch = profile.permissions.publicChatSearch
    val publicChannelSearch = profile.permissions.publicChannelSearch

    // this.chats is the adapter's ChatStorage, not the local list. Chats already stored are
    // dropped, and the rest are kept by type: channels when channel search is allowed, all other
    // types when chat search is allowed.
    @Suppress("NestedBlockDepth")
    foundPublicChats = chats
            .mapNotNull {
                // skip chats the adapter already shows
                if (this.chats[it.chatId] != null) { return@mapNotNull null }

                // A channel passes only with channel search permission.
                if (publicChannelSearch
                        && (it.type == ChatType.OPEN_CHANNEL
                        || it.type == ChatType.CLOSED_CHANNEL)) { return@mapNotNull it }

                // A non-channel passes only with chat search permission; otherwise it is dropped
                // by the null below.
                if (publicChatSearch
                        && (it.type != ChatType.OPEN_CHANNEL
                        && it.type != ChatType.CLOSED_CHANNEL)) { return@mapNotNull it }

                null
            }
            .map { it.toViewModel() }
            .sortedWith(chatListComparator)

    Log.d(ChatListAdapter.TAG, "#clist #search public $text @end (${foundPublicChats.size})")

    // Shows the new public section, or removes it when nothing matched.
    reloadAdapter()
}
