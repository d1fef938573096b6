package com.pelmebex.talker.main.details.chat

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Arrays

import ellevio.db.TempHistoryStorageImpl
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Chat
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ChatMsgAnchor
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ContactMessage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.OnlineHistory
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PollMessage
import ellevio.messenger.RemovedMessage
import ellevio.messenger.ServerHistory
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.UnknownMessage
import ellevio.messenger.UpdateMessage
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.sortMessagesByTime
import ellevio.singletons.Log
import ellevio.ui.elements.EndlessOnScrollListener
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt
import ellevio.utils.getScrolledToBottom

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Класс для прокрутки истории сообщений от последнего видимого до конца, с подгрузкой
 */
class ChatMessagesAdapter(
    context: Context,
    chatId: String,
    chatType: ChatType,
    anchor: ChatMsgAnchor?,
) : MessagesAdapter(
    context,
    chatId,
    chatType,
    { m -> hasUiRepresentation(m) },
    anchor
) {
    private val chatting: Chatting = Injekt.get()
    private val historyStorage: HistoryStorage = Injekt.get()

    private val loadingListener: Int = generateUniqueInt()
    private val loadingUpListener: Int = generateUniqueInt()
    private val loadingDownListener: Int = generateUniqueInt()

    private var historyIsTemporary = false
    override var chatIsLive: Boolean = false
    private var viewSegmentLastMessage: Message? = null

    var history: HistoryStorage = historyStorage
        private set

    private fun initialLoadMessages() {
        if (isInitialized) return

        if (anchor?.msgId != null) {
            history.getOne(chatId, anchor!!.msgId) {
                if (it != null) {
                    initialLoadLocalMessages()
                } else {
                    initialLoadRemoteMessages()
                }
            }
        } else {
            initialLoadLocalMessages()
        }
    }

    private fun initialLoadLocalMessages() {
        val myUnreadCount = chats.getUnreadCount(chatId)
        val myLastRead = chat.lastMyRead

        if (anchor?.msgId != null)
            history.fetchMessages(loadingListener, chatId, isWebchat, null, anchor?.msgId, null, COUNT_BEFORE, COUNT_AFTER)
        else if (myUnreadCount > 0 && myLastRead != 0L)
            history.fetchMessages(loadingListener, chatId, isWebchat, null, myLastRead, null, COUNT_BEFORE, COUNT_AFTER)
        else
            history.fetchLatest(loadingListener, chatId, isWebchat, null, COUNT_BEFORE)
    }

    private fun initialLoadRemoteMessages() {
        historyIsTemporary = true
        history = TempHistoryStorageImpl(chatId, historyStorage, Injekt.get<ServerHistory>())
        history.addListener(historyListener)
        historyStorage.removeListener(historyListener)
        Injekt.get<OnlineHistoryController>().registerStorage(history as OnlineHistory)

        if (anchor?.msgId != null)
            history.fetchMessages(loadingListener, chatId, isWebchat, null, anchor?.msgId, null, COUNT_INITIAL_REMOTE, COUNT_INITIAL_REMOTE)
        else
            history.fetchLatest(loadingListener, chatId, isWebchat, null, COUNT_INITIAL_REMOTE)
    }

    override fun reset() {
        historyIsTemporary = false
        chatIsLive = false
        viewSegmentLastMessage = null

        super.reset()

        initialLoadMessages()
    }

    /**
     * Переходим к непрочитанным, если они есть
     */
    override fun onScrollToDefaultPosition(): Boolean {
        val myUnreadCount = chats.getUnreadCount(chatId)
        return if (myUnreadCount > 0) {
            scrollToUnread()
            true
        } else {
            false
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        Log.v(TAG, "#attached $loadingUpListener, $loadingDownListener, $loadingListener")
        history.addListener(historyListener)
        chats.addListener(chatsListener)

        if (isInitialized) {
            addUnreadDelimiter()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Удаляем подписку на изменения
        chats.removeListener(chatsListener)
        history.removeListener(historyListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onResume() {
        if (isInitialized) {
            // Check if we were at the end
            val wasAtEnd = recyclerView?.getScrolledToBottom() ?: true

            // Recalc unread delimiter
            addUnreadDelimiter()

            val unreadCount = chats.getUnreadCount(chatId)

            // Scroll to newly added elements if we were waiting
            if (wasAtEnd && unreadCount > 0) {
                scrollToUnread()
            }
        }
    }

    override val endlessScroll: EndlessOnScrollListener = object : EndlessOnScrollListener() {

        override fun getRecyclerView(): RecyclerView? =
            this@ChatMessagesAdapter.recyclerView

        override fun onNeedMoreUp() {
            if (!isInitialized || noMoreUp) return

            val firstMsg = messageList.firstOrNull { it !is DecoratorMessage }

            if (firstMsg == null) return

            if (isLoadingUp) return

            isLoadingUp = true

            Log.d(TAG, "#msgs #loadmore up ${firstMsg.sid}/${firstMsg.localId} in $chatId")

            history.fetchMessages(loadingUpListener, chatId, isWebchat, null, firstMsg.sid, firstMsg.localId, COUNT_PAGING, 0)
        }

        override fun onNeedMoreDown() {
            if (!isInitialized) return

            if (!chatIsLive) {
                val lastMsg = messageList.lastOrNull { it !is DecoratorMessage }

                if (lastMsg == null) return

                if (isLoadingDown) return

                isLoadingDown = true

                Log.d(TAG, "#msgs #loadmore down ${lastMsg.sid}/${lastMsg.localId} in $chatId")

                history.fetchMessages(loadingDownListener, chatId, isWebchat, null, lastMsg.sid, lastMsg.localId, 0, COUNT_PAGING)
            } else {
                // Если нет подписки на изменения то добавляем
                // TODO: а нет ли ошибок?
                if (history != historyStorage) {
                    Injekt.get<OnlineHistoryController>().unregisterStorage(history as OnlineHistory)
                    historyStorage.addListener(historyListener)
                    history.removeListener(historyListener)
                    history = historyStorage
                    historyIsTemporary = false
                }
            }
        }

        override fun onScrolledToBottom() {
            if (!isInitialized) return

            // Маркировка как прочитанного, если мы проскроллили до конца непрочитанных и удостоверились, что история актуальна
            if (!chatIsLive) {
                Log.d(TAG, "#scrollBottom non-live")
                return
            }

            if (chat.type == ChatType.WEB_CHAT && chat.presence != ChatPresence.ACTIVE) {
                return
            }

            val myLastIncomingSid = messageMap.messagesMaxIncomingSid
            if (chat.lastMyRead < myLastIncomingSid) {
                Log.d(TAG, "#scrollBottom #markread ${chat.lastMyRead} -> $myLastIncomingSid")
                chat = chat.copy(lastMyRead = myLastIncomingSid)
                chatting.markRead(chat.chatId, myLastIncomingSid, isWebchat)
            }
        }
    }

    private fun scrollToUnread() {
        val unreadIndex = firstUnreadIndex()

        if (unreadIndex != -1) {
            (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(unreadIndex, (recyclerView?.measuredHeight ?: 0) / 7)
        }
    }

    private fun firstUnreadIndex(): Int {
        val myLastRead = chat.lastMyRead
        var minUnread = -1
        var hasMessages = false

        for (i in messageList.indices.reversed()) {
            val msg = messageList[i]

            if (msg.flags.outgoing || msg.sid == null) {
                continue
            }

            if (msg !is DecoratorMessage) {
                hasMessages = true
            }

            if (msg.sid!! > myLastRead) {
                minUnread = i
            } else {
                break
            }
        }

        return if (hasMessages)
            minUnread
        else
            -1
    }

    /**
     * Если в сегменте истории есть непрочитанные и равен последнему непрочитанному с сервера - добавим разделитель
     */
    private fun addUnreadDelimiter() {
        val firstUnreadIndex = firstUnreadIndex()

        if (firstUnreadIndex == -1) {
            return
        }

        val messages = messageList

        // Если уже разделитель стоит 1 к 1 на то же место, то не трогаем
        val unreadDelimiterIndex = messages.indexOfLast { it is UnreadDelimiterMessage }

        if (unreadDelimiterIndex != -1) {
            if (unreadDelimiterIndex == firstUnreadIndex)
                return

            // удаляем старый
            messages.removeAt(unreadDelimiterIndex)
            notifyMessageRemovedEx(unreadDelimiterIndex)

            if (unreadDelimiterIndex < firstUnreadIndex) {
                @Suppress("NAME_SHADOWING") // hides another variable
                val firstUnreadIndex = firstUnreadIndex - 1
                val (time, sid) = if (firstUnreadIndex == 0)
                    messages[firstUnreadIndex].stime - 1 to (messages[firstUnreadIndex].sid ?: 1) - 1
                else
                    messages[firstUnreadIndex - 1].stime + 1 to (messages[firstUnreadIndex - 1].sid ?: 0) + 1
                messages.add(firstUnreadIndex, UnreadDelimiterMessage(time, sid))
                notifyMessageInsertedEx(firstUnreadIndex)

                recyclerView?.requestLayout()
                return
            }
        }

        val (time, sid) = if (firstUnreadIndex == 0)
            messages[firstUnreadIndex].stime - 1 to (messages[firstUnreadIndex].sid ?: 1) - 1
        else
            messages[firstUnreadIndex - 1].stime + 1 to (messages[firstUnreadIndex - 1].sid ?: 0) + 1
        messages.add(firstUnreadIndex, UnreadDelimiterMessage(time, sid))
        notifyMessageInsertedEx(firstUnreadIndex)

        recyclerView?.requestLayout()
    }

    /**
     * Проверяем, достигнут ли полностью контекст чата
     */
    internal fun checkLoadedUptoLastMessage(segmentLastMessage: Message?) {
        if (chatIsLive)
            return

        viewSegmentLastMessage =
            viewSegmentLastMessage.let { lastMessage ->
                if (lastMessage == null) {
                    segmentLastMessage
                } else {
                    if (segmentLastMessage != null && (lastMessage.sid == null || segmentLastMessage.sid != lastMessage.sid))
                        arrayOf(lastMessage, segmentLastMessage).apply { sortWith(sortMessagesByTime) }.last()
                    else
                        lastMessage
                }
            }

        val chatLastMessage = chat.lastMessage

        @Suppress("IfThenToElvis")
        val isLastSegment = if (chatLastMessage == null && viewSegmentLastMessage == null) // случай, когда чат пустой и там нет сообщений и сервер также ничего не дал по запросу текущего сообщения
            true // редкий случай, но считаем, что для нас этого достаточно
        else if (chatLastMessage == null && viewSegmentLastMessage != null) {
            Log.e(TAG, "обнаружена ошибка сервера - не пустая история при пустом chat.lastMessage")
            true // этот случай не должен происходить, но обработаем его как правильный
        } else if (chatLastMessage != null && viewSegmentLastMessage == null) {
            Log.e(TAG, "обнаружена ошибка сервера - пустая история при не пустом chat.lastMessage")
            true // этот случай не должен происходить, но обработаем его как правильный
        } else if (viewSegmentLastMessage!!.sid != null && chatLastMessage!!.sid != null)
            viewSegmentLastMessage!!.sid!! >= chatLastMessage.sid!!
        else if (viewSegmentLastMessage!!.localId != null && chatLastMessage!!.localId != null)
            viewSegmentLastMessage!!.localId == chatLastMessage.localId
        else if (viewSegmentLastMessage!!.sid == null && chatLastMessage!!.sid == null)
            viewSegmentLastMessage!!.localId == chatLastMessage.localId
        else if (viewSegmentLastMessage!!.sid == null && chatLastMessage!!.sid != null) // случай редкий, когда история вернула по новому lastRead, а chat.lastMessage ещё не переформирован
            segmentLastMessage?.sid == chatLastMessage.sid
        else
            false

        // Теоретически нам пофиг на то, что мы где-то посередине, на фактически, даже отображая непрочитанные, мы скипнули докрутить до конца в прошлый раз
        if (isLastSegment) {
            chatIsLive = true
        }
    }

    companion object {
        private const val TAG = "ChatMessagesAdapter"
        const val COUNT_BEFORE = 15
        const val COUNT_AFTER = 15
        const val COUNT_PAGING = 50
        const val COUNT_INITIAL_REMOTE = 30

        private fun hasUiRepresentation(message: Message): Boolean = when (message) {
            is TextMessage,
            is ChatEventMessage,
            is RemovedMessage,
            is CallMessage,
            is CallRecordMessage,
            is FileMessage,
            is GeolocationMessage,
            is FaxMessage,
            is SmsMessage,
            is ContactMessage,
            is ImageMessage,
            is VideoMessage,
            is VoiceMessage,
            is PollMessage,
            is UnknownMessage,
            is VideoCallMessage -> true
            is UpdateMessage -> hasUiRepresentation(message.data)
            else -> false
        }
    }


    private val historyListener = object : HistoryStorage.Listener {

        override fun onHistoryMessagesLoaded(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, sourceType: HistoryStorage.SourceType, forListenerId: Int?) {
            if (chatId != this@ChatMessagesAdapter.chatId) return

            if (forListenerId != null && forListenerId != loadingUpListener && forListenerId != loadingDownListener && forListenerId != loadingListener) {
                Log.v(TAG, "#msgs $sourceType loaded-ignored ${added?.size} live $chatIsLive")
                return
            }

            Log.v(TAG, "#msgs $sourceType $forListenerId loaded ${added?.size} live $chatIsLive")
            var lastMessage: Message? = null

            if (added != null) {
                val sortedMessages = added.toTypedArray()
                Arrays.sort(sortedMessages, sortMessagesByTime)

                lastMessage = sortedMessages.lastOrNull()

                when (sourceType) {
                    HistoryStorage.SourceType.FETCH -> {
                        insertSorted(sortedMessages, false)
                    }
                    HistoryStorage.SourceType.FETCH_PARTIAL -> {
                        insertSorted(sortedMessages, false)
                    }
                    HistoryStorage.SourceType.SEND,
                    HistoryStorage.SourceType.POLL -> {
                        insertLive(added, !chatIsLive)
                    }
                    HistoryStorage.SourceType.SYNC -> {
                        insertSorted(sortedMessages, !chatIsLive)
                    }
                }
            }
            if (removed != null)
                removeMessages(removed)

            checkLoadedUptoLastMessage(lastMessage)

            validateSelectedMessages()

            if (sourceType == HistoryStorage.SourceType.FETCH) {
                if (forListenerId == loadingUpListener) {
                    isLoadingUp = false
                    if ((added?.size ?: 0) < COUNT_BEFORE) {
                        noMoreUp = true
                    }
                } else if (forListenerId == loadingDownListener) {
                    isLoadingDown = false
                }
            }

            if (!isInitialized && forListenerId != null && sourceType == HistoryStorage.SourceType.FETCH) {
                isInitialized = true
                internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
                this@ChatMessagesAdapter.recyclerView?.let {
                    endlessScroll.onScrolled(it, 0, 0)
                }
                addUnreadDelimiter()
                scrollToDefaultPosition()
            }
        }

        override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) {
            if (message.chatId != chatId) return

            Log.v(TAG, "#msgs $sourceType added live $chatIsLive")

            val hasScrolledToBottom = recyclerView?.getScrolledToBottom() ?: true

            when (sourceType) {
                HistoryStorage.SourceType.SEND,
                HistoryStorage.SourceType.POLL -> {
                    insertLive(listOf(message), !chatIsLive)
                }
                HistoryStorage.SourceType.SYNC -> {
                    Log.wtf("assert", "$TAG, Added with sync source" + "\n" + currentStackTrace)
                    breakInDebug()
                    insertSorted(arrayOf(message), true)
                }
                HistoryStorage.SourceType.FETCH -> {
                    Log.wtf("assert", "$TAG, Added with fetch source" + "\n" + currentStackTrace)
                    breakInDebug()
                    insertSorted(arrayOf(message), false)
                }
                HistoryStorage.SourceType.FETCH_PARTIAL -> {
                    // Ничего не делаем
                }
            }

            checkLoadedUptoLastMessage(message)

            validateSelectedMessages()
            // Скроллим, если уже были достигнуты максимум
            recyclerView?.post {
                if (chatIsLive && hasScrolledToBottom) {
                    scrollToEnd()
                }
            }
        }

        override fun onHistoryMessageUpdated(message: Message) {
            if (message.chatId != chatId) {
                Log.d(TAG, "#chatmsg updated ${message.chatId} != $chatId")
                return
            }
            updateExistent(message)
            validateSelectedMessages()
            recyclerView?.requestLayout()
        }

        override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) {
            if (chatId != this@ChatMessagesAdapter.chatId)
                return
            removeMessage(null, sid, localId)
            validateSelectedMessages()
        }

        override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            if (chatId == null || chatId == this@ChatMessagesAdapter.chatId)
                removeMessages(kindFilter, fromSid, toSid)
            validateSelectedMessages()
        }

        override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {
        }

        override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {
        }
    }

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatLastMessageUpdated(chat: Chat) {
            if (chat.chatId == chatId) {
                checkLoadedUptoLastMessage(null)
            }
        }
    }
}
