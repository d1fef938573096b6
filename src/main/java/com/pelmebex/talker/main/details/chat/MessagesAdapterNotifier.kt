/*
 * Forwards each MessagesAdapter.Listener callback to every listener registered through the
 * inherited Listeners base, in the order _listeners gives. This lets one adapter listener slot
 * serve several receivers. With no listeners registered, every call does nothing and a long click
 * returns false.
 */
package com.pelmebex.talker.main.details.chat

import android.view.View
import ellevio.classes.Listeners
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.Message

class MessagesAdapterNotifier()
    : Listeners<MessagesAdapter.Listener>()
    , MessagesAdapter.Listener
{
    override fun onChatMessagesCountChanged(count: Int, initialized: Boolean) {
        for (listener in _listeners)
            listener.onChatMessagesCountChanged(count, initialized)
    }

    override fun onChatMessagesSelectionChanged() {
        for (listener in _listeners)
            listener.onChatMessagesSelectionChanged()
    }

    override fun onChatMessagesReadChanged() {
        for (listener in _listeners)
            listener.onChatMessagesReadChanged()
    }

    override fun onListItemClick(item: Message, view: View?) {
        for (listener in _listeners)
            listener.onListItemClick(item, view)
    }

    // The first listener that returns true handles the long click, and any later listeners aren't
    // called. The result is false only if no listener handled it.
    override fun onListItemLongClick(item: Message, view: View?): Boolean {
        for (listener in _listeners) {
            if (listener.onListItemLongClick(item, view))
                return true
        }
        return false
    }

    override fun onListItemActionClick(item: Message, view: View?, actionId: Int) {
        for (listener in _listeners)
            listener.onListItemActionClick(item, view, actionId)
    }

    override fun onListItemAvatarClick(item: Message, view: View?) {
        for (listener in _listeners)
            listener.onListItemAvatarClick(item, view)
    }

    override fun onChatMessageQuoteClick(item: Message, view: View?) {
        for (listener in _listeners)
            listener.onChatMessageQuoteClick(item, view)
    }

    override fun onAutostartFileTransfer(item: FileBasedMessage) {
        for (listener in _listeners)
            listener.onAutostartFileTransfer(item)
    }

    override fun onShowReactions(item: Message, selected: String?) {
        for (listener in _listeners)
            listener.onShowReactions(item, selected)
    }
}
