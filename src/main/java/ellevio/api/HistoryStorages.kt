/*
 * Sends every OnlineHistory call on to all registered history storages, so that one object can
 * stand in for several stores. The constructor registers the given local storage through the
 * inherited addListener. Each override passes its arguments unchanged to each entry of the
 * inherited _listeners collection, in that collection's iteration order. Nothing is returned or
 * merged from the storages, and if one storage throws, the storages after it do not get that call.
 */
package ellevio.api

import ellevio.classes.Listeners
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.OnlineHistory

class HistoryStorages(localStorage: OnlineHistory) : Listeners<OnlineHistory>(), OnlineHistory {

    init {
        // The local storage is registered here in init, so it is already in the list before any
        // call can be forwarded.
        super.addListener(localStorage)
    }

    override fun update(message: Message, lastMyRead: Long) = super._listeners.forEach { it.update(message, lastMyRead) }

    override fun remove(chatId: String, sid: Long?, localId: String?) = super._listeners.forEach { it.remove(chatId, sid, localId) }

    override fun removeAll(chatId: String) = super._listeners.forEach { it.removeAll(chatId) }

    /**
     * A null kindFilter is passed through as it is, so each storage decides how to treat a removal
     * without a kind filter over the fromSid to toSid range.
     */
    override fun removeAll(chatId: String, kindFilter: MsgKind?, fromSid: Long, toSid: Long, lastMyRead: Long) = super._listeners.forEach { it.removeAll(chatId, kindFilter, fromSid, toSid, lastMyRead) }

    override fun resetAndClear() = super._listeners.forEach { it.resetAndClear() }

    override fun addOutgoingMessage(message: Message) = super._listeners.forEach { it.addOutgoingMessage(message) }

    override fun addOutgoingMessages(messages: List<Message>) = super._listeners.forEach { it.addOutgoingMessages(messages) }

    override fun addPollMessage(message: Message) = super._listeners.forEach { it.addPollMessage(message) }

    override fun markMessageSent(chatId: String, localId: String, sid: Long, stime: Long) = super._listeners.forEach { it.markMessageSent(chatId, localId, sid, stime) }

    override fun markMessageFailed(chatId: String, localId: String, failed: Boolean) = super._listeners.forEach { it.markMessageFailed(chatId, localId, failed) }

    override fun updateMessageFlag(chatId: String, sid: Long?, localId: String?, flagsToClear: Int, flagsToSet: Int) =
        super._listeners.forEach { it.updateMessageFlag(chatId, sid, localId, flagsToClear, flagsToSet) }

    override fun setReaction(chatId: String, sid: Long, reaction: String, isMyReaction: Boolean) = super._listeners.forEach {
        it.setReaction(
            chatId,
            sid,
            reaction,
            isMyReaction
        )
    }
}
