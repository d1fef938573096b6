/*
 * Shows only a chat's pinned messages, fed from PinnedStorage instead of paging. While attached to
 * a RecyclerView it listens to storage and, for its own chat id, adds one message, removes one by
 * sid, or replaces the whole list. Both reset paths clear the base state, then run
 * initialLoadMessages, which inserts the sorted list, clears loading flags and, on first load
 * only, marks the adapter initialized and scrolls.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.messenger.ChatType
import ellevio.messenger.Message
import ellevio.messenger.PinnedStorage

// Shows only the pinned messages of a chat
class PinnedMessagesAdapter(context: Context, chatId: String, chatType: ChatType)
    : MessagesAdapter(context, chatId, chatType, { it.flags.pinned }, null)
{
    companion object {
        private val TAG = PinnedMessagesAdapter::class.java.simpleName
    }

    private val pinnedStorage = Injekt.get<PinnedStorage>()

    override val chatIsLive = true

    // The listener is registered only while attached, and detach removes it before the base
    // cleanup runs.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        pinnedStorage.addListener(pinnedListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        pinnedStorage.removeListener(pinnedListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private val pinnedListener = object : PinnedStorage.Listener {
        override fun onAdded(message: Message) {
            // Events for other chats are ignored; after inserting, the selection is revalidated
            // and a layout is requested.
            if (message.chatId == this@PinnedMessagesAdapter.chatId) {
                insertSorted(arrayOf(message), false)
                validateSelectedMessages()
                recyclerView?.requestLayout()
            }
        }

        override fun onRemoved(chatId: String, sid: Long) {
            if (chatId != this@PinnedMessagesAdapter.chatId) return
            // Removal goes by sid alone; the other arguments are passed as null.
            removeMessage(null, sid, null)
            validateSelectedMessages()
        }

        override fun onChanged(chatId: String, pinned: List<Message>) {
            if (chatId == this@PinnedMessagesAdapter.chatId) {
                reset(pinned)
            }
        }
    }

    override fun reset() {
        super.reset()
        // The stored pinned list for this chat is handed to initialLoadMessages in the callback.
        pinnedStorage.get(chatId) { sortedMessages ->
            initialLoadMessages(sortedMessages)
        }
    }

    fun reset(pinned: List<Message>?) {
        super.reset()
        initialLoadMessages(pinned ?: listOf())
    }

    private fun initialLoadMessages(sortedMessages: List<Message>) {
        insertSorted(sortedMessages.toTypedArray(), false)
        validateSelectedMessages()
        if (isLoadingUp) {
            isLoadingUp = false
            // Loading upward stops when the oldest pinned message has sid 0; an empty list gives
            // null, which is not 0L, so noMoreUp becomes false.
            noMoreUp = sortedMessages.firstOrNull()?.sid == 0L
        }
        isLoadingDown = false
        // Only the first load reports the count, lets endless scroll check with a zero delta and
        // scrolls to the default position.
        if (!isInitialized) {
            isInitialized = true
            internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
            recyclerView?.let { endlessScroll?.onScrolled(it, 0, 0) }
            scrollToDefaultPosition()
        }
    }
}
