package ellevio.api

import kotlinx.serialization.encodeToString
import ellevio.classes.Foreground
import ellevio.http.HttpQueue
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.LinkInfo
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Profile
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.messenger.myAccountDomain
import ellevio.messenger.getCountNotNull
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getContainsLetters
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getFindPhone
import ellevio.utils.randomCleanUUID
import ellevio.utils.senderAccount
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MessengerImpl : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener, Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController {
    companion object {
        private val TAG = MessengerImpl::class.java.name

        private fun testNumberToExternalChatIdTest(impl: MessengerImpl, number: String) {
            val numberS = "\"$number\""
            // Right-aligns the quoted input in 34 columns so the printed results line up.
            val line = "${String.format("%34s", numberS)} >> \"${impl.numberToExternalChatId(number)}\""
            println(line)
        }
    }

    internal lateinit var profile: Profile //предоставляет доступ к профайлу.
    private lateinit var vcardStorage: VcardStorage
    private lateinit var linker: LinkInfo

    private lateinit var chatStorage: ChatStorage //чаты
    private lateinit var webchatStorage: WebchatStorage //вебчаты
    private lateinit var missedRepository: CallsRepository.MissedRepository
    private lateinit var callsSessionHandler: CallsRepository.SessionHandler
    private lateinit var historyStorages: HistoryStorages
    private lateinit var linkedMessages: MutableList<TextMessage>
    private lateinit var linkerListener: LinkerListener

    private lateinit var forwardRetryList: MutableMap<String, Long>

    private lateinit var actionsQueue: HttpQueue //очередь запросов к серверу
    private lateinit var commandsQueue: CommandsApi
    private lateinit var sessionQueue: SessionApi //очередь открытой сессии


    /**
     * Запоминает исходящее message с Link без данных линкера (или забывает, если данные уже есть)
     * и отдаёт слушателю уже известные линкеру данные
     */
    private fun checkLink(message: Message, isWebChat: Boolean) {
        val m = message
        // Only outgoing text messages in ordinary chats are tracked for link previews.
        if (!isWebChat && m.flags.outgoing && m is TextMessage) {
            val tm = m as TextMessage?
            if (tm!!.link != null) {
                val link = tm.link
                // A link with no title, description or preview waits in linkedMessages for linker
                // data; if the linker already has it, the listener gets it at once.
                if (link!!.title == null && link.description == null && link.preview_url == null) {
                    Log.d(TAG, "#checkLink add message ${m.sid} / ${m.localId}")
                    linkedMessages.add(m)

                    val info = linker[link.uri]
                    if (info != null)
                        linkerListener.onGotLink(link.uri, info)
                } else {
                    Log.d(TAG, "#checkLink remove message ${m.sid} / ${m.localId}")
                    linkedMessages.remove(m)
                }
            }
        }
    }

    override fun patchMessage(message: Message, isWebChat: Boolean) {
        val action = ActionsApi.MessageEdit.message(actionsQueue.serializer, message, isWebChat)
        actionsQueue.enqueueAction(action)
    }

    override fun retryMessageSend(message: Message, isWebChat: Boolean) {
        // A message that already has a server sid was delivered, so it is not sent again.
        if (message.sid != null) {
            return
        }

        // The unsent copy is dropped by its localId before the fresh copy is stored, so the chat
        // holds only one version of the message.
        historyStorages.remove(message.chatId, null, message.localId)

        // The retry gets a new localId and the current time, so it is stored and sent as a new
        // outgoing message.
        val outgoingMessage = message.copy(
            sid = null,
            localId = randomCleanUUID(),
            timestamp = Clock.utc(),
            flags = message.flags.apply { failed = false }
        )

        historyStorages.addOutgoingMessage(outgoingMessage)

        val action = ActionsApi.MessageSend.build(actionsQueue.serializer, outgoingMessage, isWebChat)
        actionsQueue.enqueueAction(action)
    }

    override fun resendFax(message: FaxMessage) {
        if (message.sid == null) {
            return
        }

        val action = ActionsApi.FaxResend.build(message)
        actionsQueue.enqueueAction(action)

    }

    override fun resendSms(message: SmsMessage) {
        if (message.sid == null) {
            return
        }

        val action = ActionsApi.SmsResend.build(message)
        actionsQueue.enqueueAction(action)
    }


    override fun forwardMessage(messages: List<Message>, to: String) {
        val pairs = messages.map messageFor@{ message ->
            if (message.sid == null) {
                val errorMessage = "#forwardMessage message[${message.toJson()}].sid == null".toString()
                Log.wtf("check", "$errorMessage\n${getCurrentStackTrace()}")
                // Messages without a server sid are logged and skipped; the rest are still
                // forwarded.
                return@messageFor null
            }
            val localId = randomCleanUUID()

            // Remembers which source sid each forwarded copy came from, so retryMessageForward can
            // rebuild the request from the copy's localId alone.
            forwardRetryList[localId] = message.sid


            val chat = chatStorage[message.chatId] ?: webchatStorage[message.chatId]
            // An author already attached by an earlier forward is kept; otherwise the sender
            // account is used, falling back to chatId, and to a private chat type when the chat is
            // in neither storage.
            val originalAuthor = message.originalAuthor ?: run {
                val account = senderAccount(message, chat?.type ?: ChatType.PRIVATE_CHAT)

                OriginalAuthor(account ?: message.chatId, vcardStorage.vcard(account ?: message.chatId).displayName)
            }

            // Faxes are forwarded as files and calls as call records; every other kind keeps its
            // raw kind and payload.
            val forwardedMessage = when (message) {
                is FaxMessage -> {
                    FileMessage(
                        null,
                        localId,
                        Clock.utc(),
                        to,
                        myAccount,
                        json.encodeToString(FileMessage.Payload(message.data.url, message.data.name, message.data.size, false)),
                        MsgFlags(2),
                        null,
                        originalAuthor,
                        null
                    )
                }

                is CallMessage -> {
                    CallRecordMessage(
                        null,
                        localId,
                        Clock.utc(),
                        to,
                        myAccount,
                        json.encodeToString(CallRecordMessage.Payload(message.data.callRecord.type?.value)),
                        MsgFlags(2),
                        null,
                        originalAuthor,
                        null
                    )
                }

                else -> {
                    Message.newInstance(
                        to,
                        null,
                        localId,
                        Clock.utc(),
                        message.rawKind,
                        MsgFlags(2).intValue,
                        myAccount,
                        message.payload,
                        null,
                        originalAuthor,
                        null
                    )
                }
            }
            message.sid to forwardedMessage
        }.filterNotNull()

        // Copies are stored as outgoing before the request is queued, so they show at once as
        // pending.
        historyStorages.addOutgoingMessages(pairs.map { it.second })

        val action = ActionsApi.MessageForward.build(actionsQueue.serializer, pairs, to)
        actionsQueue.enqueueAction(action)
    }

    override fun retryMessageForward(message: Message, to: String, isWebChat: Boolean): Boolean {
        val messagesId = message.localId
        // Returns false when the localId was not recorded by forwardMessage, since the source sid
        // is then unknown.
        val sid = forwardRetryList[message.localId]

        if (messagesId == null || sid == null) {
            Log.w(TAG, "#retryMessageForward forward message is not found in forwardRetryList")
            return false
        }


        val messages = message.copy(
            sid = message.sid,
            flags = message.flags.apply {
                failed = false
                pending = true
            }
        )

        // The message is shown as pending again before the request is queued.
        handleMessageUpdated(messages, isWebChat)

        val action = ActionsApi.MessageForward.build(actionsQueue.serializer, listOf(sid to messages), to)
        actionsQueue.enqueueAction(action)

        return true
    }


    override fun markRead(chatId: String, sid: Long, isWebChat: Boolean) {
        Log.d(TAG, "#markread $sid in $chatId")

        // The server is told first, then the local read marker moves to sid.
        actionsQueue.enqueueAction(ActionsApi.MessageRead(chatId, sid, isWebChat))

        if (isWebChat) {
            webchatStorage.updateMyRead(chatId, sid)
        } else {
            chatStorage.updateMyRead(chatId, sid)
        }
    }

    override fun markRead(chatId: String, isWebChat: Boolean) {
        val localHistory = Injekt.get<LocalHistoryStorage>()
        val unreadCount = if (isWebChat) {
            webchatStorage.getUnreadInfo(chatId)
        } else {
            chatStorage.getUnreadInfo(chatId)
        }.getCountNotNull()

        // With nothing unread no request is sent; otherwise the largest locally known sid is
        // marked read.
        if (unreadCount == 0) return

        localHistory.getLargest(chatId) { id, largest ->
            if (largest != null) {
                markRead(id, largest, isWebChat)
            }
        }
    }

    private fun markChatsRead(storage: ChatStorage) {
        storage.cached(ChatStorage.ItemFilter.ALL).forEach { (t, _) ->
            val unreadCount = storage.getUnreadInfo(t).getCountNotNull()
            if (unreadCount > 0) {
                getLocalHistory().getLargest(t) { id, largest ->
                    if (largest != null) {
                        // The storage type chooses whether the read goes out as a webchat read.
                        markRead(id, largest, storage is WebchatStorage)
                    }
                }
            }

        }
    }

    override fun markAllRead() {
        Log.d(TAG, "#markAllRead")
        markChatsRead(chatStorage)
        markChatsRead(webchatStorage)

        // The missed-call counter is reset on the server only when the repository reports a value
        // to reset up to.
        missedRepository.resetMissedCallsCount {
            if (it != null) {
                resetMissedCallsCount(it)
            }
        }
    }

    override fun markDelivered(sids: Map<String, Long>, isWebChat: Boolean) {
        Log.d(TAG, "#markdelivered $sids")

        // An empty map sends no request.
        if (sids.isNotEmpty()) {
            actionsQueue.enqueueAction(ActionsApi.MessageDelivered.build(actionsQueue.serializer, sids, isWebChat))
        }
    }


    override fun startTyping(chatId: String, isWebChat: Boolean) {
        // Typing events are dropped, not queued, while the session is not running.
        if (!sessionQueue.running) {
            return
        }

        actionsQueue.enqueueAction(ActionsApi.StartTyping(chatId, isWebChat))
    }

    override fun endTyping(chatId: String, isWebChat: Boolean) {
        if (!sessionQueue.running) {
            return
        }
        actionsQueue.enqueueAction(ActionsApi.EndTyping(chatId, isWebChat))
    }


    override fun notifyCallAnswered(contextId: String, commId: String) {
        // Empty ids are ignored so no command is sent without both ids.
        if (contextId.isEmpty()) return
        if (commId.isEmpty()) return

        Log.d(TAG, "#notifyCallAnswered contextId = $contextId, commId = $commId")

        commandsQueue.enqueueAction(CommandsApi.CallAnswered(contextId, commId))
    }

    override fun notifyCallStarted(contextId: String, commId: String) {
        if (contextId.isEmpty()) return
        if (commId.isEmpty()) return

        Log.d(TAG, "#notifyCallStarted contextId = $contextId, commId = $commId")

        commandsQueue.enqueueAction(CommandsApi.CallStarted(contextId, commId))
    }

    override fun resetMissedCallsCount(upTo: Long) {
        commandsQueue.enqueueAction(CommandsApi.CallsResetMissedCount(upTo))
    }

    override fun getCallRecordLink(msgSid: Long, callback: (sid: Long, chatId: String, url: String) -> Unit) {
        commandsQueue.enqueueAction(CommandsApi.GetCallRecordLink(msgSid, callback))
    }

    /**
     * Преобразовывает number в external chat id с external-доменом профиля;
     * адреса без префикса fmc:/tel:, не сводящиеся к номеру телефона, получают префикс sip:
     */
    override fun numberToExternalChatId(number: String): String {
        // An account or chatId passed in here is logged and breaks in debug, but conversion still
        // goes on with it.
        if (myAccountDomain.isNotEmpty() && (number.endsWith(myAccountDomain) || number.endsWith(profile.externalAccountDomain))) {
            Log.wtf("assert", "Попытка использования account/chatId для создания external-id: $number\n${getCurrentStackTrace()}")
            breakInDebug()
        }

        // A phone number found inside the string wins; otherwise the whole string is normalized.
        val normalizedNumber = number.getFindPhone() ?: number.getAsNormalizedPhone()
        // The first four characters are compared case-insensitively; a string of three characters
        // or fewer is compared whole, so it can never match "fmc:" or "tel:".
        val prefix = if (number.length > 3) number.substring(0, 4).lowercase() else number.lowercase()
        // Sip prefix is added only when the address carries no fmc:/tel: prefix and does not
        // reduce to a phone number, i.e. the normalized value is empty or still contains letters.
        val id = if (prefix != "fmc:" && prefix != "tel:" && (normalizedNumber.isEmpty() || normalizedNumber.getContainsLetters())) {
            "sip:${normalizedNumber}"
        } else {
            normalizedNumber
        }

        // Any '@' left in the id becomes '_', so the result holds exactly one '@', the one from
        // the external domain.
        return "${id.replace("@", "_")}${profile.externalAccountDomain}"
    }

    private fun testNumberToExternalChatId() {
        // Overwrites the profile's external domain; results are only printed.
        profile.externalAccountDomain = "@remote.example"
        testNumberToExternalChatIdTest(this, "+7 927 012-34-56")
        testNumberToExternalChatIdTest(this, "fmc:79270123456")
        testNumberToExternalChatIdTest(this, "tel:79270123456")
        testNumberToExternalChatIdTest(this, "+79270123456@host-a.example")
        testNumberToExternalChatIdTest(this, "fmc:79270123456@host-a.example")
        testNumberToExternalChatIdTest(this, "1.555.12(345)6@host-a.example")
        testNumberToExternalChatIdTest(this, "14@host-a.example")
        testNumberToExternalChatIdTest(this, "*100#@boba.buba.mu")
        testNumberToExternalChatIdTest(this, "sip:*100#@host-b.example")
        testNumberToExternalChatIdTest(this, "sip:tester@host-a.example")
        testNumberToExternalChatIdTest(this, "user@host-a.example")
        testNumberToExternalChatIdTest(this, "user@chatting.zu")
    }

    override fun removeCallsHistoryMessage(sid: Long) {
        // The local calls history is updated before the removal is queued for the server.
        callsSessionHandler.handleRemove(sid,sid)
        actionsQueue.enqueueAction(ActionsApi.CallRemove(sid))
    }
}
