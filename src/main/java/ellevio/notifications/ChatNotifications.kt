/*
 * Keeps one grouped Android notification per chat, holding the recent unread messages, sender
 * avatars, reply and mark-read actions, and optionally a bubble. Callers' requests for new
 * messages, read markers, bubble state and cancellation are handed to a single-thread executor
 * through async(queue). That executor is where the shared items map and each ChatNotification's
 * message list change. Each ChatNotification rebuilds its NotificationCompat builder from its
 * message list and posts it under its chat id as the tag. A lazily built group summary is
 * refreshed or cancelled whenever the set of chats changes. Avatar loads finish asynchronously and
 * are pushed back through the same queue to every tracked chat.
 */
package ellevio.notifications

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import ellevio.api.myAccount
import ellevio.classes.CachedFileRepository
import ellevio.config.BuildType
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.messenger.asAvatarType
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PermissionUtils
import ellevio.ui.avatar.NotificationAvatarIcons
import ellevio.utils.async
import ellevio.utils.dpToPx
import ellevio.utils.generateUniqueInt
import ellevio.utils.objectSimpleIdentity
import ellevio.utils.truncateWithEllipsis
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The avatar storage is passed straight into NotificationAvatarIcons and is not kept as a field.
 */
class ChatNotifications(private val notificationCenter: NotificationCenterImpl, avatarStorage: Avatars) {
    private val appContext = notificationCenter.appContext
    /**
     * A single thread runs the submitted blocks one after another, so updates to items and to each
     * chat's messages do not overlap.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Maps chat id to its notification state and holds at most LIMIT_CHATS entries. Entries are
     * removed only by cancellation or eraseAll.
     */
    private val items = mutableMapOf<String, ChatNotification>()

    /**
     * Each avatar result is offered to every tracked chat, because one account can be a chat's own
     * avatar and also a sender in several chats. Each ChatNotification decides for itself whether
     * the account concerns it.
     */
    private val avatars = NotificationAvatarIcons(appContext, avatarStorage) { account, bitmap, icon ->
        async(queue) {
            items.forEach {
                it.value.updateAvatar(account, bitmap, icon)
            }
        }
    }

    /**
     * Built once and reused for every summary update. Only its style is replaced before each post.
     */
    private val summaryNotificationBuilder by lazy { NotificationBuilder(
            NotificationCompat.Builder(appContext, "undefined")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.push_icon)
            .setGroup(GROUP_KEY_CHATS)
            .setGroupSummary(true)
            .setContentIntent(notificationCenter.buildOpenChatListIntent()),
            NotificationType.N12_SUMMARY
        ).withSettings(false)
    }

    private fun newChatNotification(context: Context,
                                    notificationChannel: NotificationType,
                                    chatType: ChatType, chatId: String,
                                    chatDisplayName: FullName): ChatNotification {
        return ChatNotification(context, notificationChannel, chatType, chatId, chatDisplayName)
    }

    /**
     * Starts an avatar load keyed by the chat id. Results come back through the callback above and
     * reach ChatNotification.updateAvatar, where a matching chatId sets the large icon.
     */
    private fun bindChatAvatar(chatId: String, chatType: ChatType,
                               chatAvatarUri: String?, chatDisplayName: FullName) {
        if (BuildType.devFeatures.logs.logsForTesters)
            Log.iP(TAG, "#bindChatAvatar chatId: $chatId, chatAvatarUri: $chatAvatarUri")
        avatars.get(chatId, chatDisplayName, chatAvatarUri,
                chatType.asAvatarType, AvatarSize.CHAT_LIST)
    }

    /**
     * Senders in a web chat are drawn with the chat's avatar type, and every other sender is drawn
     * as a contact. The loaded icon later replaces the sender's Person icon through updateAvatar.
     */
    private fun bindSenderAvatar(chatId: String, chatType: ChatType,
                                 senderAccount: String, senderName: FullName,
                                 senderAvatarUri: String?) {
        if (!supportsNotificationGroups) return
        if (BuildType.devFeatures.logs.logsForTesters)
            Log.i(TAG, "#bindSenderAvatar chatId: $chatId, senderAccount: $senderAccount, senderAvatarUri: $senderAvatarUri")
        avatars.get(senderAccount, senderName, senderAvatarUri,
                if (chatType == ChatType.WEB_CHAT) chatType.asAvatarType else AvatarType.CONTACT,
                AvatarSize.CHAT_LIST)
    }

    private fun getSenderCachedAvatar(chatId: String, senderAccount: String): IconCompat? {
        return if (chatId == "mango@telecom.service" || !supportsNotificationGroups) null else
            avatars.getCached(senderAccount)
    }

    /**
     * Clears items before cancelling each snapshotted id. Because of that, doCancelNotification
     * finds no entry and the active-bubble check cannot keep any chat alive, so every posted chat
     * notification is cancelled.
     */
    fun eraseAll() {
        async(queue) {
            val chatIds = items.toList().map(Pair<String, ChatNotification>::first)
            items.clear()
            chatIds.forEach {
                doCancelNotification(it)
            }
            updateChatsSummary()
            avatars.clear()
        }
    }

    /**
     * Runs on the queue. An empty map removes the summary, through another queued cancel with the
     * summary key as tag.
     */
    private fun updateChatsSummary() {
        if (!supportsNotificationGroups) return

        if (items.isEmpty()) {
            cancelChatNotification(GROUP_KEY_CHATS)
            return
        }

        // The style is reset to empty texts on each call, and the summary is then reposted under
        // the group key.
        val notification = summaryNotificationBuilder
        notification.builder.setStyle(NotificationCompat.InboxStyle().setSummaryText("").setBigContentTitle(""))
        notification.asyncNotify(appContext, GROUP_KEY_CHATS)
    }

    /**
     * A chat with an active bubble is neither removed nor cancelled, and its system notification
     * stays posted. Otherwise the entry is dropped, the summary is refreshed, and cached avatars
     * are released once no chats remain.
     */
    private fun doCancelNotification(tag: String?) {
        Log.d(TAG, "#doCancelNotification $tag")
        tag?.let { items[it] }?.let {
            Log.d(TAG, "#bubble cancel ${it.objectSimpleIdentity} <${it.chatId}> ${it.hasActiveBubble}")
            if (it.hasActiveBubble) return
            items.remove(tag)
            updateChatsSummary()
            if (items.isEmpty()) avatars.clear()
        }
        // This covers a tag that had no entry, such as a repeated cancel, which still removes the
        // summary when nothing is left. The summary's own tag is excluded so that cancelling the
        // summary does not queue itself again.
        if (tag != GROUP_KEY_CHATS && items.isEmpty()) {
            Log.d(TAG, "#doCancelNotification remove chats summary")
            updateChatsSummary()
        }
        // Chat notifications are posted with the chat id as tag and id 0, so this matches what
        // asyncNotify posts for a chat.
        NotificationCenterImpl.notificationManager(appContext).cancel(tag, 0)
    }

    /**
     * The returned Future completes after the queued cancel has run.
     */
    fun cancelChatNotification(chatId: String): Future<Unit> = async(queue) {
        doCancelNotification(chatId)
    }

    fun addChatOutgoingMessage(context: Context, chatId: String, text: String) {
        async(queue) {
            items[chatId]?.addOutgoingMessage(context, text)
        }
    }

    /**
     * Only records the flag, without reposting. An active bubble blocks doCancelNotification and
     * makes markRead repost even when no messages are left.
     */
    fun setBubbleIsActive(chatId: String, active: Boolean) = async(queue) {
        val item = items[chatId] ?: return@async
        Log.d(TAG, "#bubble setActive ${item.objectSimpleIdentity} <${item.chatId}> bubble=${item.hasActiveBubble} > $active")
        item.hasActiveBubble = active
    }

    /**
     * Bubbles need API 30 or higher. Support tickets and other people's web chats never bubble.
     * The answer then rests on whether the channel for the chat's notification type allows
     * bubbles, and a missing channel counts as no.
     */
    fun canBubble(chatType: ChatType, chatId: String, isMyWebchat: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        if (chatType == ChatType.SUPPORT_TICKET) return false
        if (chatType == ChatType.WEB_CHAT && !isMyWebchat) return false
        val type = when {
            chatType == ChatType.WEB_CHAT && isMyWebchat -> NotificationType.N10_MY_WEBCHAT
            chatType == ChatType.GROUP_CHAT -> NotificationType.N07_GROUP
            chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL -> NotificationType.N08_CHANNEL
            else -> NotificationType.N06_PRIVATE
        }
        // Maps the chat to the same notification type build would use, so that channel's own
        // bubble setting decides.
        val channel = NotificationBuilder.channelForType(type, chatId)
        return channel?.canBubble() == true
    }

    /**
     * Unlike canBubble, a web chat always maps to N10_MY_WEBCHAT here, because there is no
     * ownership flag.
     */
    fun showChatInBubble(
        chatType: ChatType,
        chatId: String,
        chatName: FullName,
        chatAvatarUri: String?
    ) {
        val type = when {
            chatType == ChatType.WEB_CHAT -> NotificationType.N10_MY_WEBCHAT
            chatType == ChatType.GROUP_CHAT -> NotificationType.N07_GROUP
            chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL -> NotificationType.N08_CHANNEL
            else -> NotificationType.N06_PRIVATE
        }
        async(queue) {
            // A chat beyond LIMIT_CHATS is not created, and the lookup below then returns without
            // showing anything.
            if (!items.containsKey(chatId) && items.size < LIMIT_CHATS) {
                bindChatAvatar(chatId, chatType, chatAvatarUri, chatName)
                items[chatId] = newChatNotification(appContext, type, chatType, chatId, chatName)
            }

            val item = items[chatId] ?: return@async
            // Forces a rebuild with showBubble set, so the bubble can open even when the chat has
            // no messages to list.
            item.show(true, false, true)
        }
    }

    /**
     * Entry point for a received message. Empty chat ids or texts are dropped before anything is
     * queued.
     */
    fun addChatIncomingMessage(notificationChannel: NotificationType,
                               chatId: String, chatType: ChatType, chatName: FullName,
                               chatAvatarUri: String?,
                               senderAccount: String?, senderName: FullName?,
                               senderAvatarUri: String?,
                               text: String, sid: Long, time: Long,
                               unreadCount: Int?,
                               previewUri: String?) {
        if (BuildType.devFeatures.logs.logsForTesters)
            Log.i(TAG, """#addChatIncomingMessage 
                notificationChannel: $notificationChannel,
                chatId: $chatId, chatType: $chatType, chatName: $chatName, chatAvatarUri: $chatAvatarUri,
                senderAccount: $senderAccount, senderName: $senderName, senderAvatarUri: $senderAvatarUri,
                text: $text, sid: $sid, time: $time, 
                unreadCount: $unreadCount, previewUri: $previewUri
            """.trimIndent())
        if (chatId.isEmpty()) return
        if (text.isEmpty()) return
        async(queue) {
            val chatExists = items.containsKey(chatId)
            // Once 25 chats are tracked, messages for further new chats are silently ignored until
            // some are cancelled.
            if (!chatExists && items.size < LIMIT_CHATS) {
                bindChatAvatar(chatId, chatType, chatAvatarUri, chatName)
                items[chatId] = newChatNotification(appContext, notificationChannel, chatType, chatId, chatName)
            }

            val item = items[chatId] ?: return@async
            // A null count keeps the previous value, which build later passes to setNumber.
            if (unreadCount != null) item.unreadCount = unreadCount
            // Event messages come without a sender account and so get no Person. The message is
            // then shown without a sender.
            val sender = if (senderAccount == null) null else {
                if (senderName != null) {
                    bindSenderAvatar(chatId, chatType, senderAccount, senderName, senderAvatarUri)
                }
                Person.Builder().setKey(senderAccount)
                    .setName(senderName?.toString()?.truncateWithEllipsis(SENDER_NAME_MAX_LENGTH))
                    .setIcon(getSenderCachedAvatar(chatId, senderAccount))
                    .build()
            }
            // For a chat already posted, addMessage reposts it itself through showIfShown,
            // alerting because sid is non-null.
            item.addMessage(NotificationCompat.MessagingStyle.Message(text, time, sender), sid, previewUri)
            updateChatsSummary()
            // A new chat has no builder yet, so addMessage did not post it, and this first post is
            // made here without silencing the alert.
            if (!chatExists) item.show(true, false)
        }
    }

    /**
     * Posts a system event as a sender-less message of the chat through the incoming-message path.
     */
    fun addChatEvent(notificationChannel: NotificationType,
                     chatId: String, chatType: ChatType, chatName: FullName,
                     chatAvatarUri: String?,
                     text: String, sid: Long, time: Long,
                     unreadCount: Int) {
        addChatIncomingMessage(notificationChannel, chatId, chatType, chatName, chatAvatarUri,
                null, null, null, text, sid, time, unreadCount, null)
    }

    /**
     * Called with the newest read sid. Messages up to it are removed and the chat is cancelled
     * once nothing unread is left.
     */
    fun setChatLastRead(chatId: String, sid: Long) {
        Log.d(TAG, "#setChatLastRead: $chatId: $sid")
        if (chatId.isEmpty()) return
        async(queue) {
            val item = items[chatId] ?: return@async
            item.markRead(sid)
            if (item.isEmpty()) {
                // This only queues the cancel, so the summary update below still sees the chat.
                // The queued doCancelNotification refreshes the summary again after removing it.
                cancelChatNotification(item.chatId)
            }
            updateChatsSummary()
        }
    }

    /**
     * All members are expected to be called from tasks on the queue, including the avatar and
     * image-loader callbacks, which enqueue first.
     */
    inner class ChatNotification(private var notificationOnlyContext: Context,
                                 val channelType: NotificationType,
                                 val chatType: ChatType, val chatId: String,
                                 private val chatDisplayName: FullName) {
        private val TAG = ChatNotification::class.java.simpleName
        /**
         * Shown as the notification number unless the MIUI check in build skips it.
         */
        var unreadCount = 0
        /**
         * Messages whose sid is at or below this value are rejected or trimmed. A value of 0 means
         * nothing has been read yet.
         */
        var lastRead = 0L
        /**
         * While true, cancellation is refused and markRead keeps reposting even with no messages.
         */
        var hasActiveBubble = false
        /**
         * Null until the first build. showIfShown treats a non-null builder as meaning the chat
         * has already been posted.
         */
        private var builder: NotificationBuilder? = null
        private var chatAvatar: Bitmap? = avatars.getCachedBitmap(chatId, chatType.asAvatarType, chatDisplayName)
        /**
         * The latest Person seen for each sender key, used to restyle earlier messages when a name
         * or icon changes.
         */
        private val contacts = mutableMapOf<String, Person>()
        /**
         * Messages in display order, oldest first, paired with their server sid. Outgoing messages
         * have a null sid.
         */
        val messages = mutableListOf<Pair<NotificationCompat.MessagingStyle.Message, Long?>>()

        /**
         * Rebuilds a message with another sender while keeping its text, timestamp, attached data
         * and extras, because Message has no setter for its person.
         */
        fun NotificationCompat.MessagingStyle.Message.copy(newSender: Person): NotificationCompat.MessagingStyle.Message {
            val message = NotificationCompat.MessagingStyle.Message(this.text, this.timestamp, newSender)
            message.setData(this.dataMimeType, this.dataUri)
            message.extras.putAll(this.extras)
            return message
        }

        fun isEmpty(): Boolean = messages.isEmpty()

        /**
         * Reposts silently, and only if something changed and the chat has already been posted.
         */
        fun updateAvatar(account: String, bitmap: Bitmap, icon: IconCompat) {
            if (BuildType.devFeatures.logs.logsForTesters)
                Log.i(TAG, "#updateAvatar chatId: $chatId")
            var changed = false
            // The account equal to the chat id carries the chat's own avatar, and it is applied
            // only when the bitmap differs from the current one.
            if (account == chatId && bitmap != chatAvatar) {
                changed = true
                chatAvatar = bitmap
                builder?.builder?.setLargeIcon(bitmap)
            }
            if (chatId != "mango@telecom.service" && supportsNotificationGroups) {
                contacts[account]?.let { contact ->
                    val name = contact.name.toString()
                    // Toggle a trailing space so the system treats the person as changed and refreshes its icon
                    val updatedName = if (name.endsWith(" ")) name.trimEnd().toString() else (name + " ")
                    val newContact = contact.toBuilder().setIcon(icon).setName(updatedName).build()
                    contacts[account] = newContact
                    (0..messages.lastIndex).forEach { i ->
                        val (message, sid) = messages[i]
                        if (message.person?.key == account) {
                            messages[i] = message.copy(newContact) to sid
                            changed = true
                        }
                    }
                }
            }
            // Silent, so an avatar arriving late does not alert the user a second time.
            if (changed) showIfShown(true, true)
        }

        /**
         * Removes every message up to the read sid and reposts only if some were removed.
         */
        fun markRead(sid: Long) {
            Log.d(TAG, "#markRead sid: $sid, lastRead: $lastRead, size: ${messages.size}")
            if (lastRead == sid) return
            lastRead = sid
            // With a read sid of 0, the marker is stored but no messages are trimmed.
            if (lastRead == 0L) return
            // Walks from the newest message and stops at the first one at or below sid. Null sids
            // count as Long.MAX_VALUE, so outgoing messages are kept. For example, sids [5, 7,
            // null, 9] with sid 7 become [null, 9].
            val copy = messages.reversed()
            messages.clear()
            for (item in copy) {
                val (_, messageSid) = item
                if ((messageSid ?: Long.MAX_VALUE) <= sid) {
                    break
                }
                messages.add(0, item)
            }
            // Only a chat already posted is reposted. Once it is empty and has no bubble it is
            // left for setChatLastRead to cancel.
            builder?.let {
                if (copy.size != messages.size &&
                        (!messages.isEmpty() || hasActiveBubble)) {
                    show(true, true, hasActiveBubble)
                }
            }
        }

        /**
         * Drops the builder first so that addMessage's showIfShown does not post it, leaving the
         * single silent post below. The given context is used for all later builds of this chat.
         */
        fun addOutgoingMessage(context: Context, text: String) {
            builder = null
            notificationOnlyContext = context
            // Channel posts carry no sender. In other chats the message is attributed to the
            // current account under the "you" label, and that account's avatar load is started.
            val sender: Person? = if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) null else {
                val vcard = Injekt.get<VcardStorage>().vcard(myAccount)
                bindSenderAvatar(chatId, chatType, myAccount, vcard.displayName, vcard.avatarUri)
                Person.Builder().setKey(myAccount)
                        .setName(appContext.getString(R.string.chat_list_you))
                        .setIcon(getSenderCachedAvatar(chatId, myAccount))
                        .build()
            }
            // A null sid appends the message at the end, and markRead never trims it.
            addMessage(NotificationCompat.MessagingStyle.Message(text, Clock.utc(), sender), null, null)
            show(true, true)
        }

        /**
         * Loads the image for an incoming message and attaches it to that message as image data,
         * then reposts silently. Loading failures are ignored, and the message stays text only.
         */
        private fun loadPreview(previewUri: String, sid: Long) {
            if (BuildType.devFeatures.logs.logsForTesters)
                Log.iP(TAG, "#loadPreview previewUri: $previewUri, sid: $sid")
            val imageLoader = ImageLoader.getInstance()
            imageLoader.loadImage(previewUri, object : ImageLoadingListener {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    // Handled on the queue like every other notification update.
                    async(queue) {
                    // The message may have been read or trimmed while the image was loading. In
                    // either case it is skipped.
                    if (sid <= lastRead) return@async
                    val message = messages.firstOrNull { it.second == sid }?.first ?: return@async
                    // The image is read back from the loader's disk cache and registered as a
                    // cached file. The notification then gets a URI for it rather than a bitmap.
                    val file = imageLoader.diskCache.get(previewUri) ?: return@async
                    val uri = Injekt.get<CachedFileRepository>().addFile(file, "preview.jpg")
                    message.setData("image/*", uri)
                        showIfShown(true, true)
                    }
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) { }
                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) { }
                override fun onLoadingStarted(imageUri: String?, view: View?) { }
            })
        }

        /**
         * Accepts messages newer than lastRead, replaces an existing message with the same sid,
         * and otherwise inserts it in timestamp order before reposting if the chat is already
         * shown.
         */
        fun addMessage(message: NotificationCompat.MessagingStyle.Message,
                       sid: Long?, previewUri: String?) {
            // Null sids count as Long.MAX_VALUE, so outgoing messages always pass. A repeat of an
            // already read sid is dropped.
            if ((sid ?: Long.MAX_VALUE) <= lastRead) return
            val contact = message.person
            val contactId = contact?.key
            Log.p(TAG, "#addMessage sid: $sid, text: ${message.text}")
            // When a known sender appears again, their earlier messages are rebuilt with the newer
            // Person, so all of them show the same name and icon.
            if (contact != null && contactId != null) {
                if (contacts.containsKey(contactId)) {
                    (0..messages.lastIndex).forEach { i ->
                        val (message, sid) = messages[i]
                        if (message.person?.key == contact.key) {
                            messages[i] = message.copy(contact) to sid
                        }
                    }
                }
                contacts[contactId] = contact
            }
            // A sid already present means a repeated delivery, and that entry is replaced in place
            // without growing the list.
            val replacedIndex = if (sid == null) -1 else messages.indexOfFirst { it.second == sid }
            if (replacedIndex >= 0) messages[replacedIndex] = message to sid else if (sid != null) {
                // When more than LIMIT_CHAT_MESSAGES entries are held, the oldest is removed
                // before inserting.
                if (messages.size > LIMIT_CHAT_MESSAGES) messages.removeAt(0)
                var insertPosition = messages.size
                // Moves left past newer messages that have a sid, and stops at an outgoing message
                // or one that is not newer. For example, timestamps [100, 300] with 200 incoming
                // gives insert position 1.
                for (i in (messages.size - 1) downTo 0) {
                    val (existingMessage, existingSid) = messages[i]
                    if (existingSid == null) break
                    if (existingMessage.timestamp <= message.timestamp) break
                    else insertPosition -= 1
                }
                messages.add(insertPosition, message to sid)
            } else {
                messages.add(message to sid)
            }
            if (supportsNotificationGroups && previewUri != null && sid != null) {
                loadPreview(previewUri, sid)
            }
            // Outgoing messages (null sid) repost silently. Incoming ones may alert again, because
            // build turns off only-alert-once.
            showIfShown(true, sid == null)
        }

        /**
         * Does nothing for a chat that has never been built, so hidden chats stay hidden.
         */
        fun showIfShown(rebuild: Boolean, silent: Boolean) {
            builder?.let { show(rebuild, silent) }
        }

        /**
         * Posts nothing when there are no messages and no bubble. When the builder is null and no
         * rebuild is asked for, it builds anyway.
         */
        fun show(rebuild: Boolean, silent: Boolean,
                 showBubble: Boolean = false
        ) {
            if (messages.isEmpty() && !showBubble) return

            // build may return null, in which case the builder stays null and nothing is posted.
            if (rebuild || this.builder == null) {
                builder = null
                build(silent, showBubble)
            }
            builder?.asyncNotify(notificationOnlyContext, chatId)
        }

        private fun canReply(chatId: String, chatType: ChatType): Boolean {
            return when (chatId) {
                "mango@telecom.service" -> false
                else -> {
                    when (chatType) {
                        ChatType.PRIVATE_CHAT -> true
                        ChatType.GROUP_CHAT -> true
                        ChatType.WEB_CHAT -> true
                        ChatType.SUPPORT_TICKET -> false
                        ChatType.OPEN_CHANNEL,
                        ChatType.CLOSED_CHANNEL -> false
                        else -> false
                    }
                }
            }
        }

        /**
         * Creates a fresh builder for every call and stores it before filling it. It returns null,
         * leaving the builder unset, when there are no messages and no bubble is wanted.
         */
        fun build(silent: Boolean, showBubble: Boolean): NotificationBuilder? {
            if (messages.isEmpty() && !showBubble)
                return null
            val builder = NotificationBuilder(NotificationCompat.Builder(notificationOnlyContext, "undefined"),
                channelType).withSettings(false)
            this.builder = builder

            val lastMessage = messages.lastOrNull()?.first
            // The newest server sid, skipping outgoing messages. It is carried by the reply and
            // mark-read intents, and a null value means no mark-read action.
            val lastSid = messages.lastOrNull { it.second != null}?.second
            @Suppress("IMPLICIT_CAST_TO_ANY") val openActionIntent =
                if (chatType == ChatType.WEB_CHAT) notificationCenter.buildOpenWebchatIntent(chatId)
                else notificationCenter.buildOpenChatIntent(chatId)
            val title = chatDisplayName.toString().truncateWithEllipsis(SENDER_NAME_MAX_LENGTH)
            // A conversation title is set only for group chats and support tickets, while other
            // chat types pass null. When groups are unsupported, the title is always set.
            val groupTitle = if (!supportsNotificationGroups || when(chatType) {
                    ChatType.PRIVATE_CHAT -> false
                    ChatType.GROUP_CHAT -> true
                    ChatType.OPEN_CHANNEL,
                    ChatType.CLOSED_CHANNEL,
                    ChatType.WEB_CHAT -> false
                    ChatType.SUPPORT_TICKET -> true
                    else -> false
                }) title else null

            // Style
            val contact = Person.Builder().setKey(chatId)
                    .setName(title)
                    .setIcon(getSenderCachedAvatar(chatId, chatId))
                    .build()
            // The chat itself, keyed by chat id, is the style's user, and the same Person is
            // attached to the bubble shortcut.
            val style = NotificationCompat.MessagingStyle(contact)
                    .setConversationTitle(groupTitle)
                    .setGroupConversation(true)

            // Fills the list the style returns with the messages in their current order, dropping
            // the sids.
            val copy = style.messages
            copy.addAll(messages.map(Pair<NotificationCompat.MessagingStyle.Message, *>::first))

            // Delete
            val deleteIntent = PendingIntent.getBroadcast(appContext, generateUniqueInt(),
                    getCancelIntent(appContext, chatId, chatType),
                    NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_CANCEL_CURRENT)

            // Build
            val notification = builder.builder
                    .setSmallIcon(R.drawable.push_icon)
                    .setOnlyAlertOnce(silent)
                    .setAutoCancel(true)
                    .apply {
                        // The notification time is taken from the last message in the list,
                        // falling back to the builder's default when the list is empty.
                        lastMessage?.let {
                            setWhen(it.timestamp)
                        }
                    }
                    .setShowWhen(true)
                    .setContentIntent(openActionIntent)
                    .setStyle(style)
                    .setDeleteIntent(deleteIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setLargeIcon(chatAvatar)
                    .setContentTitle(title)
            // Both support flags are constant true, so category and group are always set.
            if (supportsNotificationCategories) notification.setCategory(NotificationCompat.CATEGORY_MESSAGE)
            if (supportsNotificationGroups) notification.setGroup(GROUP_KEY_CHATS)
            // The reply intent uses the chat id's hash as request code, so each chat has one reply
            // PendingIntent, replaced on every build. It must be mutable so the system can add the
            // typed reply to it.
            if (supportsNotificationGroups && canReply(chatId, chatType)) {

                // Reply Action
                val replyRemoteInput = RemoteInput.Builder(DIRECT_REPLY_INTENT_RESULT).run {
                    setLabel(appContext.getString(R.string.action_reply))
                    build()
                }

                val replyActionIntent = PendingIntent.getBroadcast(notificationOnlyContext,
                        chatId.hashCode(),
                        getReplyIntent(notificationOnlyContext, chatId, chatType, lastSid),
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

                val action = NotificationCompat.Action.Builder(0,
                        appContext.getString(R.string.action_reply),
                        replyActionIntent)
                        .addRemoteInput(replyRemoteInput)
                        .setAllowGeneratedReplies(true)
                        .build()

                notification.addAction(action)
            }

            // Mark-read targets the newest server sid, so outgoing messages alone give no action.
            if (lastSid != null) {
                val markAsReadIntent = PendingIntent.getBroadcast(appContext, generateUniqueInt(),
                        getMarkReadIntent(appContext, chatId, chatType, lastSid),
                        NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_CANCEL_CURRENT)
                notification.addAction(NotificationCompat.Action.Builder(0,
                        appContext.getString(R.string.action_mark_read), markAsReadIntent).build())
            }

            // Passing the N10_MY_WEBCHAT check as the ownership flag means web chat bubbles follow
            // the channel chosen at creation.
            if (canBubble(chatType, chatId, channelType == NotificationType.N10_MY_WEBCHAT)) {
                val context = appContext
                val icon = contact.icon ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)
                // The bubble is tied to a long-lived dynamic shortcut with this id, which opens
                // MainActivity on the chat.
                val shortcutId = "chat_$chatId"
                ShortcutInfoCompat.Builder(context, shortcutId)
                    .setActivity(ComponentName(context, MainActivity::class.java))
                    .setShortLabel(title)
                    .setIcon(icon)
                    .setLongLived(true)
                    .setCategories(setOf("com.pelmebex.talker.category.CHAT_TARGET"))
                    .setIntent(MainActivity.openChatIntent(context, chatId))
                    .setPerson(contact)
                    .build()
                    .let { shortcutInfo ->
                        ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo)
                    }

                Log.d(TAG, "#bubble build ${this.objectSimpleIdentity} <$chatId> bubble=${hasActiveBubble}")

                val bubbleIntent = notificationCenter.buildOpenChatBubbleIntent(chatId, chatType)
                // The bubble opens the chat's bubble intent at 400dp height, using the chat icon
                // or the launcher icon as fallback.
                val bubbleData = NotificationCompat.BubbleMetadata.Builder(bubbleIntent, icon).apply {
                    setDesiredHeight(dpToPx(400))
                }

                // When shown on request, the bubble expands immediately and the normal
                // notification is suppressed.
                if (showBubble) {
                    bubbleData.setAutoExpandBubble(true)
                    bubbleData.setSuppressNotification(true)
                }

                builder.builder
                    .setBubbleMetadata(bubbleData.build())
                    .setShortcutId(shortcutId)
            }

            // The unread count is left off only when the device is MIUI and the version check
            // reports V10Plus.
            if (!PermissionUtils.isDeviceMIUI || PermissionUtils.miuiVersion != PermissionUtils.MiuiVersion.V10Plus) {
                notification.setNumber(unreadCount)
            }

            Log.p(TAG, "#build <$chatId> `$chatDisplayName` / ${messages.size}")
            return builder
        }
    }

    /**
     * Action names and extra keys shared with NotificationBroadcastReceiver, which receives the
     * cancel, reply and mark-read intents.
     */
    companion object {
        const val GROUP_KEY_CHATS: String = "com.pelmebex.talker.CHATS"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_CHAT_TYPE = "chatType"
        const val EXTRA_MESSAGE_ID = "sid"
        const val ACTION_DIRECT_REPLY = "com.pelmebex.talker.DIRECT_REPLY"
        const val ACTION_MARK_READ = "com.pelmebex.talker.MARK_READ"
        const val DIRECT_REPLY_INTENT_RESULT = "DIRECT_REPLY_INTENT_RESULT"
        const val ACTION_CANCEL_NOTIFICATION = "com.pelmebex.talker.ACTION_CANCEL_NOTIFICATION"
        private const val TAG = "ChatNotifications"
    /**
     * Caps the tracked chats, with extra chats dropped on arrival, and the stored messages per
     * chat. It also caps the length of displayed names.
     */
    const val LIMIT_CHATS = 25
    const val LIMIT_CHAT_MESSAGES = 10
    const val SENDER_NAME_MAX_LENGTH = 25

    val supportsNotificationGroups = true
    val supportsNotificationCategories = true

    /**
     * Sent when the user dismisses a chat notification, and carries the chat id and type.
     */
    fun getCancelIntent(context: Context, chatId: String, chatType: ChatType): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            action = ACTION_CANCEL_NOTIFICATION
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_CHAT_TYPE, chatType.value)
        }
    }

    /**
     * The sid may be null when the chat has only outgoing messages.
     */
    fun getReplyIntent(context: Context, chatId: String, chatType: ChatType, lastMessageSid: Long?): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            action = ACTION_DIRECT_REPLY
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_CHAT_TYPE, chatType.value)
            putExtra(EXTRA_MESSAGE_ID, lastMessageSid)
        }
    }

    fun getMarkReadIntent(context: Context, chatId: String, chatType: ChatType, lastMessageSid: Long): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            action = ACTION_MARK_READ
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_CHAT_TYPE, chatType.value)
            putExtra(EXTRA_MESSAGE_ID, lastMessageSid)
        }
    }
    }
}
