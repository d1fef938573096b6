/*
 * Asynchronous lookup of a chat's pinned messages, with registered listeners told when pins are
 * added, removed or replaced.
 */
package ellevio.messenger

interface PinnedStorage {

    interface Listener {
        fun onAdded(message: Message)
        fun onRemoved(chatId: String, sid: Long)
        fun onChanged(chatId: String, pinned: List<Message>)
    }

    fun get(chatId: String, callback: (List<Message>) -> Unit)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}
