/*
 * Fans out chat-storage events to every registered ChatStorage.Listener. Each notify method walks
 * the inherited _listeners collection and calls the matching callback with its arguments
 * unchanged. The calls run synchronously on the caller's thread, in the collection's iteration
 * order. Adding and removing listeners is handled by the Listeners base class, and the notify
 * methods here only dispatch.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolderUnreads
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatStorage
import ellevio.messenger.HistoryStorage

internal class ChatStorageNotifier : Listeners<ChatStorage.Listener>() {

	fun notifyChatsChanged() {
		for (li in _listeners) {
			li.onChatsChanged()
		}
	}

	/**
	 * A listener that throws ends the loop, so the listeners after it miss the event; the same
	 * holds for every notify method here.
	 */
	fun notifyChatAdded(chat: Chat, localId: String?) {
		for (li in _listeners) {
			li.onChatAdded(chat, localId)
		}
	}

	fun notifyChatRemoved(chat: Chat, reason: Int) {
		for (li in _listeners) {
			li.onChatRemoved(chat, reason)
		}
	}

	fun notifyChatUpdated(old: Chat, new: Chat) {
		for (li in _listeners) {
			li.onChatUpdated(old, new)
		}
	}

	fun notifyChatLastMessageUpdated(chat: Chat) {
		for (li in _listeners) {
			li.onChatLastMessageUpdated(chat)
		}
	}

	fun notifyChatRemoteDeliveredUpdated(chat: Chat) {
		for (li in _listeners) {
			li.onChatRemoteDeliveredUpdated(chat)
		}
	}

	fun notifyChatMyReadUpdated(chat: Chat) {
		for (li in _listeners) {
			li.onChatMyReadUpdated(chat)
		}
	}

	/**
	 * from may be null, and the fromSid and toSid range is forwarded as given, with no check on
	 * order or bounds.
	 */
	fun notifyChatRemoteReadUpdated(chat: Chat, from: ChatMember?, fromSid: Long, toSid: Long) {
		for (li in _listeners) {
			li.onChatRemoteReadUpdated(chat, from, fromSid, toSid)
		}
	}

	/**
	 * Unlike the other per-chat events, this one identifies the chat only by its id string, not by
	 * a Chat instance.
	 */
	fun notifyChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {
		for (li in _listeners) {
			li.onChatUnreadUpdated(chatId, info)
		}
	}

	fun notifyChatActionFailed(localId: String, error: Throwable) {
		for (li in _listeners) {
			li.onChatActionFailed(localId, error)
		}
	}

	fun notifyChatTyping(chat: Chat, members: List<String>) {
		for (li in _listeners) {
			li.onChatTyping(chat, members)
		}
	}

	fun notifyChatMuteUpdated(chat: Chat) {
		for (li in _listeners) {
			li.onChatMuteUpdated(chat)
		}
	}

	fun notifyChatPinnedUpdated(chat: Chat) {
		for (li in _listeners) {
			li.onChatPinnedUpdated(chat)
		}
	}

	fun notifyUnreadUpdated() {
		for (li in _listeners) {
			li.onUnreadUpdated()
		}
	}

	fun notifyDraftChanged(chat: Chat) {
		for (li in _listeners) {
			li.onDraftChanged(chat)
		}
	}

	fun notifyChatFoldersChanged() {
		for (li in _listeners) {
			li.onChatFoldersChanged()
		}
	}

	fun notifyChatFolderUnreadUpdated(folderId: String, unreads: ChatFolderUnreads) {
		for (li in _listeners) {
			li.onChatFolderUnreadUpdated(folderId, unreads)
		}
	}
}
