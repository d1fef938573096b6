package ellevio.api

import android.net.Uri
import com.pelmebex.talker.App
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import ellevio.classes.Foreground
import ellevio.http.HttpQueue
import ellevio.messenger.AuthStorage
import ellevio.messenger.Avatars
import ellevio.messenger.BaseContact
import ellevio.messenger.CallSettings
import ellevio.messenger.Calling
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Message
import ellevio.messenger.MuteOptions
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.OutgoingLines
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.push.PushTokenInfo
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.openContentInputStream
import ellevio.utils.randomCleanUUID
import ellevio.utils.simpleHash

/**
 * Most user operations here first change local storage or caches where needed, then queue an
 * ActionsApi action on actionsQueue. The push token is the one call that goes through
 * commandsQueue instead.
 */
class MessengerImpl(
    internal val profile: Profile,
    private val authStorage: AuthStorage,
    private val vcardStorage: VcardStorage,
    private val avatars: Avatars,
    private val rosterStorage: RosterStorage,
    private val personalContactsStorage: PersonalContactsStorage,
    private val chatStorage: ChatStorage,
    private val actionsQueue: HttpQueue<EllevioApiHttpQueue.Action>,
    private val commandsQueue: CommandsApi,
) : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener,
    Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController {

    /**
     * Counter for outgoing-line requests, kept only in memory for this instance. The first call
     * returns 1, and every later call returns the next number.
     */
    private         var saveOutgoingLineRequestId: Int = 0

    override fun changeAvatar(photo: Uri) {
        // Opening and closing the stream only checks that the photo can be read. If it can't,
        // nothing is stored and nothing is queued.
        try {
            photo.openContentInputStream().close()
        } catch (e: Exception) {
            Log.e(TAG, "#changeavatar enqueue-avatar no avatar at $photo")
            return
        }

        val myAccount = authStorage.myAccount
        var avatarUri = vcardStorage.vcard(myAccount).avatarUri
        // An account with no avatar uri gets a pseudo uri built from its hash. This gives the
        // avatar cache a key right away. Storing it in the vcard means later changes reuse the
        // same key.
        if (avatarUri.isEmpty()) {
            avatarUri = "content://avatar-pseudo-uri/${myAccount.simpleHash()}"
            vcardStorage.update(myAccount, null, avatarUri)
        }

        Log.vP(TAG, "#changeavatar enqueue-avatar: $photo $avatarUri #avatar")
        avatars.setAvatar(myAccount, avatarUri, photo)

        val action = ActionsApi.ChangeAvatar.build(photo)
        actionsQueue.enqueueAction(action)
    }

    override fun removeAvatar() {
        Log.v(TAG, "#removeavatar")
        val myAccount = authStorage.myAccount
        // This is read before the update below clears it, so the cache entry under the old uri can
        // still be invalidated.
        val avatarUri = vcardStorage.vcard(myAccount).avatarUri

        vcardStorage.update(myAccount, null, "")
        avatars.invalidateCached(myAccount, "", avatarUri)

        val action = ActionsApi.RemoveAvatar()
        actionsQueue.enqueueAction(action)
    }

    override fun savePersonalContact(contact: PersonalContact, avatar: Uri?) {
        val serverContactId = BaseContact.getServerContactId(contact.account)

        // An empty id means the contact has no local record yet. It gets a fresh random id and is
        // sent as PersonalAdd rather than PersonalUpdate.
        val existingId = PersonalContact.getIdFromAccount(contact.account)
        val prevLocalId = existingId.takeIf { it.isNotEmpty() }
        val localId = prevLocalId ?: randomCleanUUID()

        // Uri.EMPTY requests removal of the avatar
        val nonNullAvatar = avatar.takeIf { it != Uri.EMPTY }
        // A new contact's account is replaced with its local id before it is stored.
        val contactToAdd = if (prevLocalId == null) {
            contact.copy(account = localId)
        } else {
            contact
        }

        // A pseudo uri is made only when a new photo is given and the contact has no uri yet.
        val contactWithAvatarUri =
            if (contactToAdd.avatarUri.isEmpty() && nonNullAvatar != null) {
                contactToAdd.copy(avatarUri = "content://avatar-pseudo-uri/${contactToAdd.account.simpleHash()}")
            } else contactToAdd

        // A null avatar leaves the avatar untouched. Uri.EMPTY clears the cached one, and any
        // other uri sets a new one.
        if (avatar != null) {
            if (nonNullAvatar != null) {
                avatars.setAvatar(
                    contactWithAvatarUri.account,
                    contactWithAvatarUri.avatarUri,
                    nonNullAvatar
                )
            }
            else {
                avatars.invalidateCached(
                    contactWithAvatarUri.account,
                    "",
                    contactWithAvatarUri.avatarUri
                )
            }
        }

        // existingId is empty for a new contact. It is still passed as is, with the contact
        // already carrying its new local id.
        personalContactsStorage.insertOrUpdate(existingId, contactWithAvatarUri)

        val action =
            if (prevLocalId != null) {
                // Without a server id, the account goes out as an empty string and the local id is
                // sent as forceDeviceId instead.
                ActionsApi.PersonalUpdate.build(
                    serializer = actionsQueue.serializer,
                    contact = contactWithAvatarUri.copy(account = serverContactId?.toString() ?: ""),
                    forceDeviceId = if (serverContactId == null) localId else null,
                    localId = localId,
                    avatarUri = nonNullAvatar,
                    needDeleteAvatar = avatar == Uri.EMPTY
                )
            } else {
                // A new contact is sent with an empty account.
                ActionsApi.PersonalAdd.build(
                    serializer = actionsQueue.serializer,
                    contact = contactWithAvatarUri.copy(account = ""),
                    localId = localId,
                    avatarUri = nonNullAvatar
                )
            }

        actionsQueue.enqueueAction(action)
    }

    override fun removePersonalContact(account: String) {
        val localId = PersonalContact.getIdFromAccount(account)
        val serverContactId = BaseContact.getServerContactId(account)
        // The local record is removed first. Contacts known to the server are removed by server
        // id, and the rest by local id.
        personalContactsStorage.remove(localId)

        val action =
            if (serverContactId != null) {
                ActionsApi.PersonalRemoveById(serverContactId)
            } else {
                ActionsApi.PersonalRemoveByLocalId(localId)
            }

        actionsQueue.enqueueAction(action)
    }
    override fun editRosterContact(account: String, pinned: Boolean) {
        Log.v(TAG, "#editrostercontact: $account, $pinned")
        val contact = ActionsApi.EditRosterContact(account, pinned)
        actionsQueue.enqueueAction(contact)
    }

    override fun saveCallSettings(callsSettings: CallSettings) {
        profile.telephonySettings = callsSettings
        val action = ActionsApi.SaveCallSettings.build(actionsQueue.serializer, callsSettings)
        actionsQueue.enqueueAction(action)
    }

    override fun saveOutgoingLine(account: String, outgoingLine: String): Int {
        // The local vcard is updated only when both the vcard and its mangoInfo exist. A null
        // telephony stays null, so the new line is not stored locally in that case. The server
        // request is queued either way.
        val vcard = vcardStorage.vcardOrNull(account)
        if (vcard != null) {
            vcard.mangoInfo
                ?.let { mangoInfo ->
                    val updatedMangoInfo = mangoInfo.copy(
                        telephony = mangoInfo.telephony?.copy(
                            outgoingLine = outgoingLine
                        )
                    )

                    // If encoding fails, the local vcard keeps its old data, but the request below
                    // is still queued.
                    val updatedVcard = runCatching {
                        vcard.copy(
                            serverSpecificPart = json.encodeToJsonElement(
                                updatedMangoInfo
                            ).jsonObject
                        )
                    }.getOrNull()
                        ?: return@let

                    vcardStorage.update(account, updatedVcard)
                }
        }

        // The returned id identifies this request. For example, after two earlier calls this one
        // returns 3.
        saveOutgoingLineRequestId += 1
        val action = ActionsApi.SetOutgoingLine(saveOutgoingLineRequestId, account, outgoingLine)
        actionsQueue.enqueueAction(action)
        return saveOutgoingLineRequestId
    }
    override fun getOutgoingLines(): OutgoingLines {
        // When the lines are not valid, a refresh is queued. The refresh clears the lines, so this
        // call and any others made before the reply return an empty list.
        if (!profile.outgoingLinesValid) {
            updateOutgoingLines()
        }

        return profile.outgoingLines ?: OutgoingLines(emptyList())
    }

    private fun updateOutgoingLines() {
        profile.outgoingLines = null
        val action = ActionsApi.GetOutgoingLines()
        actionsQueue.enqueueAction(action)
    }

    override fun updatePushToken(service: String, appId: String, token: String) {
        // An unauthorized session neither sends the token nor records which account it belongs to.
        if (!authStorage.isAuthorized) {
            return
        }
        // Records the account the token is being sent for.
        PushTokenInfo(App.instance).tokenAccount = authStorage.myAccount
        Log.i(
            TAG,
            "sending $service token to app-server: myAcc: ${authStorage.myAccount}, service: $service, appId: $appId"
        )
        val action = CommandsApi.SetPushToken(
            service = service,
            appId = appId,
            token = token
        )
        commandsQueue.enqueueAction(action)
    }

    override fun checkSrtpIsEnabled() {
        checkVatsServices(listOf("SRTP_ENCRYPTION"))
    }

    override fun createChat(topic: String, description: String, avatar: Uri?, members: Array<String>, isPublic: Boolean): String {
        // The chat id is made locally and returned at once, before the server has handled the
        // create action.
        val chatId = randomCleanUUID()
        val action = ActionsApi.ChatCreate.build(
            serializer = actionsQueue.serializer,
            chatId = chatId,
            topic = topic,
            description = description,
            avatar = avatar,
            members = members,
            channelType = null,
            isPublic = isPublic
        )
        actionsQueue.enqueueAction(action)
        return chatId
    }

    override fun createChannel(topic: String, description: String, avatar: Uri?, members: Array<String>, channelType: ChannelType, isPublic: Boolean): String {
        val chatId = randomCleanUUID()
        val action = ActionsApi.ChatCreate.build(
            serializer = actionsQueue.serializer,
            chatId = chatId,
            topic = topic,
            description = description,
            avatar = avatar,
            members = members,
            channelType = channelType,
            isPublic = isPublic
        )
        actionsQueue.enqueueAction(action)
        return chatId
    }

    /**
     * A private chat's id is the contact id. If a chat already exists it is returned unchanged. A
     * new one is stored locally only, and no server action is queued.
     */
    override fun createChat(contactId: String, lastMessage: Message?, createdBy: String): Chat {
        val existing = chatStorage.get(contactId)
        if (existing != null) {
            return existing
        }

        val chat = Chat(
            chatId = contactId,
            type = ChatType.PRIVATE_CHAT,
            externalId = "",
            topic = "",
            description = "",
            avatarUri = "",
            avatar = null,
            presence = ChatPresence.ACTIVE,
            createdBy = createdBy,
            creationDate = Clock.utc(),
            channelType = null,
            isPublic = false,
            isGuest = false,
            participantsCount = 0L,
            lastEventTimestamp = 0L,
            firstUnreadMessageTimestamp = 0L,
            lastMessage = lastMessage,
            lastMessageStatus = null,
            lastReadMessageId = null,
            mute = MuteOptions.NO_MUTES,
            draft = null,
            draftMessageStatus = null,
            draftTimestamp = null,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }

    /**
     * An existing chat is returned unchanged. Otherwise a local placeholder with the given topic
     * and type is stored. No server action is queued.
     */
    override fun createChatStub(chatId: String, topic: String, type: ChatType, channelType: ChannelType?): Chat {
        val existing = chatStorage.get(chatId)
        if (existing != null) {
            return existing
        }

        val chat = Chat(
            chatId = chatId,
            type = type,
            externalId = "",
            topic = topic,
            description = "",
            avatarUri = "",
            avatar = null,
            presence = ChatPresence.ACTIVE,
            createdBy = "",
            creationDate = Clock.utc(),
            channelType = null,
            isPublic = false,
            isGuest = false,
            participantsCount = 0L,
            lastEventTimestamp = 0L,
            firstUnreadMessageTimestamp = 0L,
            lastMessage = null,
            lastMessageStatus = null,
            lastReadMessageId = null,
            mute = MuteOptions.NO_MUTES,
            draft = null,
            draftMessageStatus = null,
            draftTimestamp = null,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }

    override fun createExternalChat(number: String): Chat {
        // The id is derived from the number, so the same number always maps to the same external
        // chat.
        val chatId = numberToExternalChatId(number)

        val existing = chatStorage.get(chatId)
        if (existing != null) {
            return existing
        }

        val chat = Chat(
            chatId = chatId,
            type = ChatType.EXTERNAL_CHAT,
            externalId = number,
            topic = "",
            description = "",
            avatarUri = "",
            avatar = null,
            presence = ChatPresence.ACTIVE,
            createdBy = ellevio.api.myAccount,
            creationDate = Clock.utc(),
            channelType = null,
            isPublic = false,
            isGuest = false,
            participantsCount = 0L,
            lastEventTimestamp = 0L,
            firstUnreadMessageTimestamp = 0L,
            lastMessage = null,
            lastMessageStatus = null,
            lastReadMessageId = null,
            mute = MuteOptions.NO_MUTES,
            draft = null,
            draftMessageStatus = null,
            draftTimestamp = null,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }

    /**
     * A private chat is created only when none exists and the id is either a roster contact or the
     * favorites service id. Calls with the own account are ignored.
     */
    private fun ensureChatExists(chatId: String) {
        val existing = chatStorage.get(chatId)
        if (existing != null || (
                    chatId != "mango@telecom.favorite.service" &&
                    rosterStorage.items()[chatId] == null
                )
        ) {
            return
        }

        if (chatId == ellevio.api.myAccount) {
            return
        }

        Log.i(TAG, "ensure private #chat exists $chatId")
        createChat(chatId, null, ellevio.api.myAccount)
    }

    override fun changeChatAvatar(chatId: String, avatar: Uri) {
        try {
            avatar.openContentInputStream().close()
        } catch (e: Exception) {
            Log.e(TAG, "#changechatavatar enqueue-avatar no avatar at $avatar")
            return
        }

        // An unknown chat, or one with no avatar, gets a pseudo uri from the hash of the chat id,
        // just as account avatars do above.
        var avatarUri = chatStorage.get(chatId)?.avatarUri ?: ""
        if (avatarUri.isEmpty()) {
            avatarUri = "content://avatar-pseudo-uri/${chatId.simpleHash()}"
            chatStorage.update(chatId, null, null, avatarUri, null, null, null, null, null)
        }

        Log.v(TAG, "#changechatavatar enqueue-avatar: $avatar $avatarUri #avatar")
        avatars.setAvatar(chatId, avatarUri, avatar)

        val action = ActionsApi.ChatSetAvatar.build(chatId, avatar)
        actionsQueue.enqueueAction(action)
    }

    override fun removeChatAvatar(chatId: String) {
        // If the chat is unknown, nothing is invalidated and nothing is queued.
        val avatarUri = chatStorage.get(chatId)?.avatarUri ?: return

        Log.v(TAG, "#removechatavatar enqueue-avatar: $avatarUri")
        avatars.invalidateCached(chatId, "", avatarUri)

        val action = ActionsApi.ChatRemoveAvatar(chatId)
        actionsQueue.enqueueAction(action)
    }

    override fun editChat(
        chatId: String,
        topic: String,
        description: String,
        isPublic: Boolean?
    ) {
        val action =
            ActionsApi.ChatSetTopic(
                chatId = chatId,
                topic = topic,
                description = description,
                isPublic = isPublic
            )
        actionsQueue.enqueueAction(action)
        // A null isPublic leaves publicity out of the event, so no publicity metric is reported.
        if (isPublic != null) {
            Metrica.reportEvent(
                event =
                    if (isPublic) Metrica.Events.CHAT_PUBLIC_ON
                    else Metrica.Events.CHAT_PUBLIC_OFF
            )
        }
    }

    override fun changeChatPublicity(chatId: String, isPublic: Boolean) {
        val action = ActionsApi.ChatIsPublic(chatId = chatId, isPublic = isPublic)
        actionsQueue.enqueueAction(action)

        Metrica.reportEvent(
            event =
                if (isPublic) Metrica.Events.CHAT_PUBLIC_ON
                else Metrica.Events.CHAT_PUBLIC_OFF
        )
    }

    override fun changeHistoryVisibility(chatId: String, showPreviousHistory: Boolean) {
        val action = ActionsApi.ChatHistoryVisibility(
            chatId = chatId,
            showPreviousHistory = showPreviousHistory
        )
        actionsQueue.enqueueAction(action)

        Metrica.reportEvent(
            event =
                if (showPreviousHistory) Metrica.Events.CHAT_HISTORY_VISIBILITY_ON
                else Metrica.Events.CHAT_HISTORY_VISIBILITY_OFF
        )
    }

    override fun changeChannelType(chatId: String, channelType: ChannelType) {
        val action = ActionsApi.ChatSetChannelType.build(chatId, channelType)
        actionsQueue.enqueueAction(action)
    }

    override fun removeChat(chatId: String) {
        val action = ActionsApi.ChatRemove(chatId)
        actionsQueue.enqueueAction(action)
    }

    override fun removeChannel(chatId: String) {
        // Removing and leaving a channel send the same action. Only removeFromMyChannels differs.
        val action = ActionsApi.ChannelLeave(chatId = chatId, removeFromMyChannels = true)
        actionsQueue.enqueueAction(action)
    }

    override fun leaveChannel(chatId: String) {
        val action = ActionsApi.ChannelLeave(chatId = chatId, removeFromMyChannels = false)
        actionsQueue.enqueueAction(action)
    }

    override fun leaveChat(chatId: String) {
        val action = ActionsApi.ChatLeave(chatId)
        actionsQueue.enqueueAction(action)
    }

    override fun enterChat(chatId: String) {
        val action = ActionsApi.ChatEnter(chatId)
        actionsQueue.enqueueAction(action)
    }

    override fun kickFromChat(chatId: String, member: String) {
        val action = ActionsApi.ChatKick.build(actionsQueue.serializer, chatId, member)
        actionsQueue.enqueueAction(action)
    }

    companion object {
        private val TAG: String = MessengerImpl::class.java.name
    }
}
