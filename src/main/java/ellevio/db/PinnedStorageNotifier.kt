/*
 * Passes each pinned-storage event to every registered PinnedStorage.Listener in the order of
 * __listeners; notifyChanged replaces a null list with an empty one, so listeners always get a
 * list.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.Message
import ellevio.messenger.PinnedStorage

class PinnedStorageNotifier() : Listeners<PinnedStorage.Listener>() {
    fun notifyAdded(message: Message) {
        __listeners.forEach { it.onAdded(message) }
    }

    fun notifyRemoved(chatId: String, sid: Long) {
        __listeners.forEach { it.onRemoved(chatId, sid) }
    }
    fun notifyChanged(chatId: String, items: List<Message>?) {
        __listeners.forEach { it.onChanged(chatId, items.orEmpty()) }
    }
}
