/*
 * Declares the contract for a store of chats keyed by id, along with chat folders and listener
 * callbacks. Most members are abstract, and the default ones build on them. get and both filtered
 * lookups read items() or cached(). The long update reads a chat through get and writes a copy
 * back through addOrSet. folder falls back from folderById to a plain predefined folder. Changes
 * are reported through Listener, whose callbacks all default to doing nothing.
 */
package ellevio.messenger

import ellevio.api.JsonChatFolder

import ellevio.api.JsonChat
import ellevio.api.JsonDraft

interface ChatStorage {
    /**
     * Shared numeric limits and delays for implementations; no default method in this interface
     * reads them.
     */
    companion object {
        const val TYPING_DELAY: Long = 7000
        const val TYPING_DELAY_END: Long = 5000
        const val TYPING_REPEAT_DELAY: Long = 5000
        const val TYPING_TIMER: Long = 1000
        const val MAX_BROKEN_CHATS: Int = 3
        const val MAX_CHECKS: Int = 3
        const val DRAFT_UPDATE_DELAY: Long = 3000
    }

    fun addListener(listener: Listener)
    fun addOrSet(chat: Chat, localId: String?)
    fun cached(): Map<String, Chat>
    fun isDbBroken(): Boolean
    fun checkDataSync(maxSid: Long, serverUnreadChats: Map<String, Long>)
    fun getActiveChat(): String
    fun getInitialized(): Boolean
    fun getShowPinnedMessages(chatId: String): Boolean
    fun getUnreadInfo(chatId: String): HistoryStorage.UnreadInfo
    fun getUnreadChatsCount(excludeChatId: String): Int
    fun getUnreadCount(chatId: String): Int
    fun isDataSyncBroken(): Boolean
    fun isUnreadBroken(): Boolean
    fun isUpdating(): Boolean
    /**
     * Reads through items(), so threads are found too; the long update calls it with a chat id as
     * the key.
     */
    operator fun get(account: String): Chat? = items()[account]
    fun items(): Map<String, Chat>

    /**
     * CHATS leaves threads out; ALL is every stored chat.
     */
    enum class ItemFilter { ALL, CHATS }
    /**
     * Builds a new map on every call. With ALL it holds the same entries as items(); with CHATS it
     * drops every chat whose isThread is true.
     */
    fun items(filter: ItemFilter): Map<String, Chat> = items().filterValues { filter == ItemFilter.ALL || !it.isThread }
    /** [cached] with the same filter as [items]. */
    fun cached(filter: ItemFilter): Map<String, Chat> = cached().filterValues { filter == ItemFilter.ALL || !it.isThread }
    fun notifyChatActionFailed(localId: String, error: Throwable)
    fun remove(chatId: String, reason: Int)
    fun removeListener(listener: Listener)
    fun resetAndClear()
    fun getChatViewState(chatId: String): ChatViewState?
    fun setActiveChat(activeChat: String)
    fun setChatViewState(chatId: String, state: ChatViewState?)
    fun setInitialized(initialized: Boolean)
    fun setItems(items: Array<JsonChat>)
    fun setShowPinnedMessages(chatId: String, show: Boolean)
    fun startStopTyping(chatId: String, member: String, start: Boolean)
    fun typingMembers(chatId: String): List<String>?
    fun update(chatId: String, topic: String, description: String, avatarUri: String, pinned: Boolean?, channelType: ChannelType, showPreviousHistory: Boolean?)
    /**
     * The chat's own values stay where null is passed; an unknown chat is left alone.
     */
    fun update(chatId: String, topic: String?, description: String?, avatarUri: String?, pinned: Boolean?, channelType: ChannelType?,
               isPublic: Boolean?, showPreviousHistory: Boolean?, vksLink: String?) {
        val chat = get(chatId) ?: return
        // Saves through addOrSet with a null localId, as for chats not requested by this device;
        // copy keeps every field not named here.
        addOrSet(chat.copy(
            topic = topic ?: chat.topic,
            description = description ?: chat.description,
            avatarUri = avatarUri ?: chat.avatarUri,
            pinned = pinned ?: chat.pinned,
            type = if (chat.isChannel && channelType != null) {
                // Only a channel chat changes type. For example, an OPEN_CHANNEL chat given CLOSED
                // becomes CLOSED_CHANNEL, and given any other non-null ChannelType it becomes or
                // stays OPEN_CHANNEL. A GROUP_CHAT chat stays GROUP_CHAT whatever channelType
                // says.
                if (channelType == ChannelType.CLOSED) ChatType.CLOSED_CHANNEL else ChatType.OPEN_CHANNEL
            } else chat.type,
            isPublic = isPublic ?: chat.isPublic,
            showPreviousHistory = showPreviousHistory ?: chat.showPreviousHistory,
            vksLink = vksLink ?: chat.vksLink,
        ), null)
    }
    fun updateChatMarks(chatId: String, lastRemoteDelivered: Long, lastMyRead: Long, lastRemoteRead: Long)
    fun updateDraft(chatId: String, draft: JsonDraft)
    fun updateLink(chatId: String, link: String)
    fun setDataSyncBroken(broken: Boolean, brokenChats: Map<String, String>)
    fun updateMemberPresence(chatId: String, member: String, notInChat: Boolean)
    fun updateMute(chatId: String, mutes: MuteOptions)
    fun updateMyRead(chatId: String, newLastMyRead: Long)
    fun updatePinned(chatId: String, pinned: Boolean?)
    fun updatePresence(chatId: String, newPresence: ChatPresence)
    fun updateRemoteDelivered(chatId: String, newRemoteDelivered: Long)
    fun updateRemoteRead(chatId: String, from: String, markRead: Long)

    fun updateUnread()
    fun invalidateUnread(chatId: String)

    // Chat folders: the server's list, kept in order
    fun folders(): List<ChatFolder>
    fun folderById(folderId: String): ChatFolder?
    /**
     * The stored folder with this id; a predefined folder the server has not sent stands as its
     * plain form, so its chats are still picked by kind.
     */
    fun folder(folderId: String): ChatFolder? =
        folderById(folderId) ?: ChatFolder(folderId, null, null).takeIf { ChatFolder.isPredefined(folderId) }
    /**
     * Every argument defaults to null, so a caller may pass just a folder, just removed ids or
     * just an order.
     */
    fun updateChatFolders(folder: JsonChatFolder? = null, removedFolderIds: Array<String>? = null, orderIds: Array<String>? = null)

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    interface Listener {
        fun onDraftChanged(chat: Chat) {}
        // localId is null when a chat is added without a request of this device.
        fun onChatAdded(chat: Chat, localId: String?) {}
        fun onChatActionFailed(localId: String, error: Throwable) {}
        fun onUnreadUpdated() {}
        fun onChatsChanged() {}
        fun onChatLastMessageUpdated(chat: Chat) {}
        fun onChatPinnedUpdated(chat: Chat) {}
        fun onChatMuteUpdated(chat: Chat) {}
        fun onChatMyReadUpdated(chat: Chat) {}
        fun onChatRemoteDeliveredUpdated(chat: Chat) {}
        fun onChatRemoteReadUpdated(chat: Chat, from: ChatMember?, fromSid: Long, toSid: Long) {}
        fun onChatRemoved(chat: Chat, reason: Int) {}
        fun onChatTyping(chat: Chat, members: List<String>) {}
        fun onChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {}
        fun onChatUpdated(old: Chat, new: Chat) {}
        fun onChatFoldersChanged() {}
        fun onChatFolderUnreadUpdated(folderId: String, unreads: ChatFolderUnreads) {}
    }
}
