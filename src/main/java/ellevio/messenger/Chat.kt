/*
 * Holds one chat's state as an immutable value and derives flags, the current user's membership
 * and the effective chat options from its fields. memberMe finds the current account among the
 * members, and meIsLastAdmin builds on it. chatOptions decodes the options string again on every
 * read. It then picks fixed options for certain chat ids and for VKS threads, or falls back to the
 * decoded value or a default ChatOptions. EMPTY is a placeholder value with blank strings and zero
 * timestamps.
 */
package ellevio.messenger

import kotlinx.serialization.decodeFromString
import ellevio.api.JsonDraft
import ellevio.api.myAccount as currentAccount
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

data class Chat(
    val chatId: String,
    val type: ChatType,
    val number: String,
    val topic: String,
    val description: String,
    val avatarUri: String,
    val members: List<ChatMember>?,
    val presence: ChatPresence,
    val creator: String,
    val created: Long,
    val options: String?, // дополнительные опции по конкретному чату, сериализация ChatOptions
    val isPublic: Boolean,
    val showPreviousHistory: Boolean,
    val lastRemoteRead: Long,
    val lastRemoteDelivered: Long,
    val lastMyRead: Long,
    val lastMessage: Message?,
    val draft: JsonDraft?,
    val anonymousInfo: WebChatContact?,
    val mutes: MuteOptions,
    val pinned: Boolean?,
    val joinLink: String?,
    val vksLink: String?,
) {

    val isGroupChat: Boolean
        get() = type == ChatType.GROUP_CHAT

    val isThread: Boolean
        get() = type == ChatType.VKS_THREAD || type == ChatType.THREAD

    val isChannel: Boolean
        get() = type == ChatType.OPEN_CHANNEL || type == ChatType.CLOSED_CHANNEL

    val isMyWebchat: Boolean
        get() = type == ChatType.WEB_CHAT && presence == ChatPresence.ACTIVE

    val isPinned: Boolean
        get() = pinned == true

    /**
     * True only for a public chat whose presence is INVITED or INACTIVE.
     */
    val isPublicNonJoined: Boolean
        get() = isPublic && (presence == ChatPresence.INVITED || presence == ChatPresence.INACTIVE)

    /**
     * The account is read once into a local and compared by equality; the result is null when
     * members is null or holds no matching account.
     */
    val memberMe: ChatMember? get() {
        val myAccount = currentAccount
        return members?.firstOrNull { it.account == myAccount }
    }

    /**
     * Any role other than MEMBER counts as admin. For example, me as ADMIN plus two MEMBERs gives
     * a count of 1 and true, while a second non-MEMBER makes the count 2 and false. A null members
     * list gives false.
     */
    val meIsLastAdmin: Boolean get() {
        return if (members != null) {
            val meIsAdmin = memberMe?.let { it.chatRole != ChatMemberRole.MEMBER } ?: false
            meIsAdmin && members.count { it.chatRole != ChatMemberRole.MEMBER } == 1
        } else false
    }

    /**
     * Empty or null options, or text that fails to decode, give null; a decode failure is logged
     * as a warning and never thrown.
     */
    val chatOptions: ChatOptions get() {
        val parsedOptions =
            if (!options.isNullOrEmpty()) {
                try {
                    json.decodeFromString<ChatOptions?>(options)
                } catch (e: Exception) {
                    Log.w(ChatOptions::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            } else {
                null
            }

        // default value
        return if (chatId == "mango@telecom.service") {
            ChatOptions(
                showMembers = true,
                canChangeAvatar = true,
                canChangeTopic = false,
                canInvite = false,
                canWrite = true
            )
        } else if (chatId == "mango@telecom.favorite.service" && parsedOptions == null) {
            ChatOptions(
                showMembers = true,
                canChangeAvatar = true,
                canChangeTopic = true,
                canInvite = true,
                canWrite = false
            )
        } else if (chatId == "mango@telecom.advertisment.service" && parsedOptions == null) {
            ChatOptions(
                showMembers = true,
                canChangeAvatar = true,
                canChangeTopic = false,
                canInvite = false,
                canWrite = true
            )
        } else if (type == ChatType.VKS_THREAD && parsedOptions == null) {
            ChatOptions(
                showMembers = true,
                canChangeAvatar = true,
                canChangeTopic = !BuildType.devFeatures.vkVcs.debug,
                canInvite = false,
                canWrite = false,
                canBegin = true
            )
        } else {
            // Any other chat uses the decoded options, or all default ChatOptions values when none
            // decoded.
            parsedOptions ?: ChatOptions()
        }
    }

    companion object {
        /**
         * Arguments follow constructor order; members is an empty list rather than null, so
         * memberMe is null and meIsLastAdmin is false.
         */
        val EMPTY = Chat(
            "", ChatType.GROUP_CHAT, "", "", "", "", listOf(), ChatPresence.INACTIVE, "", 0, null, false, false,
            0, 0, 0, null, null, null, MuteOptions.NO_MUTES, null, null, null
        )
    }
}
