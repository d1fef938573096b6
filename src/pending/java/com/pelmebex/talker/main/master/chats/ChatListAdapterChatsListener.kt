/*
 * Keeps the adapter's actualChatList in step with ChatStorage events. Most callbacks log when they
 * are not on the main looper, then queue work on adapter.listUpdate. That work finds the row by
 * chatId, replaces, adds or removes the view model, and calls sortAndUpdate or update. The
 * configuration flags forwardActiveOnly and forwardWithChannels, along with type.isValid, decide
 * which chats may appear. onChatsChanged rebuilds the whole list, while UNREAD and PINNED lists
 * send unread and pin changes through onChatUpdated, because those changes can add or drop rows.
 */
package com.pelmebex.talker.main.master.chats

import android.os.Looper
import com.pelmebex.talker.main.master.chats.ChatListAdapter.ChatListType.PINNED
import com.pelmebex.talker.main.master.chats.ChatListAdapter.ChatListType.UNREAD
import ellevio.messenger.Chat
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType.CLOSED_CHANNEL
import ellevio.messenger.ChatType.EXTERNAL_CHAT
import ellevio.messenger.ChatType.GROUP_CHAT
import ellevio.messenger.ChatType.OPEN_CHANNEL
import ellevio.messenger.ChatType.PRIVATE_CHAT
import ellevio.messenger.ChatType.WEB_CHAT
import ellevio.messenger.HistoryStorage
import ellevio.messenger.isReadonlyChannel
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

class ChatListAdapterChatsListener(private val adapter: ChatListAdapter) : ChatStorage.Listener {

    /**
     * Decides whether a chat counts as active for forwardActiveOnly filtering. Channels are active
     * unless read-only, group and web chats only when presence is ACTIVE, and external chats
     * never.
     */
    fun isActive(chat: Chat): Boolean {
        return when (chat.type) {
            OPEN_CHANNEL, CLOSED_CHANNEL -> !chat.isReadonlyChannel
            GROUP_CHAT -> chat.presence == ChatPresence.ACTIVE
            PRIVATE_CHAT -> {
                if (chat.chatId != "mango@telecom.favorite.service") {
                    val contact = adapter.rosterStorage[chat.chatId]
                    // A missing roster contact gives null, which is not 1, so the chat is
                    // inactive. Flags 3 give 3 and 1 = 1, so it is active. Flags 2 give 0, so it
                    // is inactive.
                    contact?.flags?.and(1) == 1
                } else {
                    true
                }
            }
            EXTERNAL_CHAT -> false
            WEB_CHAT ->  chat.type == WEB_CHAT && chat.presence == ChatPresence.ACTIVE

        }
    }

    // Logs an assertion when a chat list action arrives off the main thread
    private fun invalidThreadAssert() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "invalid thread for chat list action\n${getCurrentStackTrace()}")
        }
    }

    /**
     * The activity and channel filters run before queuing, so filtered chats never reach the list.
     * An existing row with the same chatId is replaced rather than duplicated.
     */
    override fun onChatAdded(chat: Chat, localId: String?) {

        invalidThreadAssert()
        if (adapter.configuration.forwardActiveOnly && !isActive(chat)) return
        if (!adapter.configuration.forwardWithChannels) {
            val type = chat.type
            if (type == OPEN_CHANNEL || type == CLOSED_CHANNEL) return
        }

        adapter.listUpdate.addTask {
            val model = adapter.toViewModel(chat)
            val valid = adapter.configuration.type.isValid(model)
            val i = adapter.actualChatList.indexOfFirst { it.chatId == chat.chatId }
            if (valid) {
                if (i > -1) {
                    adapter.actualChatList[i] = model
                } else adapter.actualChatList.add(model)
                adapter.sortAndUpdate(false)
            } else if (i > -1) {
                adapter.actualChatList.removeAt(i)
                adapter.update()
            }
        }
    }

    override fun onChatRemoved(chat: Chat, reason: Int) {
        invalidThreadAssert()
        adapter.listUpdate.addTask {
            val i = adapter.actualChatList.indexOfFirst { it.chatId == chat.chatId }
            if (i > -1) {
                adapter.actualChatList.removeAt(i)
                adapter.update()
            }
        }
    }

    /**
     * A known row is kept only if it still passes isValid and, when forwardActiveOnly is set,
     * isActive. Otherwise it is removed.
     */
    override fun onChatUpdated(old: Chat, new: Chat) {
        invalidThreadAssert()
        adapter.listUpdate.addTask {
            val i = adapter.actualChatList.indexOfFirst { it.chatId == old.chatId }
            if (i > -1) {
                val model = adapter.toViewModel(new)
                if (adapter.configuration.type.isValid(model)) {
                    if (!adapter.configuration.forwardActiveOnly || isActive(new)) {
                        adapter.actualChatList[i] = model
                        adapter.sortAndUpdate(true)
                        return@addTask
                    }
                }
                adapter.actualChatList.removeAt(i)
                adapter.update()
            } else {
                // With no row for old.chatId, the chat goes through onChatAdded, which applies the
                // add filters and queues a separate task.
                onChatAdded(new, null)
            }
        }
    }

    /**
     * Works in three stages that share the two local lists. The first copies the cached chats, the
     * second (logged as asyncTask) converts and filters them, and the third installs the result.
     */
    override fun onChatsChanged() {
        invalidThreadAssert()
        val list = arrayListOf<ChatListItemViewModel>()
        val tempList = arrayListOf<Chat>()
        adapter.listUpdate.addAsyncTask({
            Log.d(ChatListAdapter.TAG, "onChatsChanged onTaskPrepare")
            tempList.addAll(adapter.chats.cached().map { it.value })

        }, {
            Log.d(ChatListAdapter.TAG, "onChatsChanged asyncTask")
            tempList.forEach {
                val model = adapter.toViewModel(it)
                val valid = adapter.configuration.type.isValid(model)
                if (valid) {
                    if (adapter.configuration.forwardActiveOnly && !isActive(it)) return@forEach
                    if (!adapter.configuration.forwardWithChannels) {
                        val type = it.type
                        if (type == OPEN_CHANNEL || type == CLOSED_CHANNEL) return@forEach
                    }
                    list += model
                }
            }
        }) {
            Log.d(ChatListAdapter.TAG, "onChatsChanged onTaskDone")
            // The whole list is replaced rather than merged, so rows for chats missing from the
            // cache disappear.
            adapter.actualChatList = list
            adapter.sortAndUpdate(false)
        }
    }

    override fun onChatLastMessageUpdated(chat: Chat) {
        Log.d(ChatListAdapter.TAG, "onChatLastMessageUpdated ${chat.chatId}")
        onSortingDataChanged(chat)
    }

    override fun onChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {
        invalidThreadAssert()

        // In an UNREAD list the unread count can change whether a chat belongs there, so the chat
        // is fully re-evaluated. An unknown chatId does nothing.
        if (adapter.configuration.type == UNREAD) {
            val chat = adapter.chats[chatId] ?: return
            onChatUpdated(chat, chat)
        } else {
            adapter.listUpdate.addTask {
                val i = adapter.actualChatList.indexOfFirst { it.chatId == chatId }
                if (i > -1) {
                    // Other list types only patch count and hasMention on an existing row. Chats
                    // without a row are not added.
                    adapter.actualChatList[i] = adapter.actualChatList[i].copy(
                        count = info.count, hasMention = info.hasMention
                    )
                    adapter.sortAndUpdate(true)
                }
            }
        }
    }

    override fun onChatRemoteDeliveredUpdated(chat: Chat) {
        updateChatLastMessage(chat)
    }

    override fun onChatRemoteReadUpdated(
        chat: Chat, from: ChatMember?, fromSid: Long, toSid: Long
    ) {
        updateChatLastMessage(chat)
    }

    /**
     * Recomputes only the delivery icon, combining the row's stored lastMessage with the chat's
     * lastRemoteRead and lastRemoteDelivered. A chat without a row is ignored.
     */
    private fun updateChatLastMessage(chat: Chat) {
        adapter.listUpdate.addTask {
            val chatId = chat.chatId
            val i = adapter.actualChatList.indexOfFirst { it.chatId == chatId }
            if (i > -1) {
                val model = adapter.actualChatList[i]
                adapter.actualChatList[i] = model.copy(
                    deliveryStateResId = adapter.deliveryStateResId(
                        model.lastMessage, chat.lastRemoteRead, chat.lastRemoteDelivered
                    )
                )
                adapter.sortAndUpdate(true)
            }
        }
    }

    override fun onChatMuteUpdated(chat: Chat) {
        onSortingDataChanged(chat)
    }

    override fun onChatPinnedUpdated(chat: Chat) {
        invalidThreadAssert()
        // In a PINNED list a pin change can add or drop the row, so it needs the full
        // onChatUpdated path. Elsewhere only the ordering data changes.
        if (adapter.configuration.type == PINNED) {
            onChatUpdated(chat, chat)
        } else onSortingDataChanged(chat)
    }

    override fun onDraftChanged(chat: Chat) {
        onSortingDataChanged(chat)
    }

    /**
     * Rebuilds the row from the chat without re-running isValid or the activity filters. Only
     * chats already in the list are touched, and absent ones are never added.
     */
    fun onSortingDataChanged(chat: Chat) {
        invalidThreadAssert()
        adapter.listUpdate.addTask {
            val i = adapter.actualChatList.indexOfFirst { it.chatId == chat.chatId }
            if (i > -1) {
                adapter.actualChatList[i] = adapter.toViewModel(chat)
                adapter.sortAndUpdate(true)
            }
        }
    }

}
