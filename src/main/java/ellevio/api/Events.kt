/*
 * Declares the typed bodies of server push events as kotlinx.serialization classes nested in
 * Events, each paired with a numeric event code held in its companion object. The code constants
 * and the classes are tied together only by nesting: nothing here maps a code to a serializer, so
 * whatever routes an incoming event must pick the class for a code itself and then decode the JSON
 * with that class's generated serializer. Properties without defaults are required when decoding,
 * and those with defaults may be absent from the JSON. Nested helper classes such as
 * ChatOnline.ChatInfo and MessageRemoved.RemovedMessage describe sub-objects of a payload.
 * VksEvent, ChatVksEvent and VksRecordEvent carry several type constants instead of one code and
 * tell their sub-kinds apart by a type field in the body.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.serialization.ServerJsonDraftSerializer
import kotlinx.serialization.SerialName
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.messenger.UserPermissions
import ellevio.api.tickets.Ticket

/**
 * Events is not serializable and holds no state; it only acts as a namespace, so each payload is
 * named Events.Name and its code Events.Name.code. Codes cluster by area: 1xx account, 2xx chats,
 * 3xx roster and personal contacts, 4xx messages, 6xx calls, 7xx conference rooms, 8xx web chats,
 * and 12xx to 17xx for logs, tickets, video sessions, folders and recordings.
 */
class Events {
        /**
         * Only account is required; avatarId and fromDeviceId decode as null when their keys are
         * absent.
         */
        @Serializable
        class AvatarChanged(
            val account: String,
            val avatarId: String? = null,
            val fromDeviceId: String? = null
        ) {
            companion object {
                const val code = 103
            }
        }

        /**
         * The whole body may be an empty object, because balance falls back to null when the key
         * is missing.
         */
        @Serializable
        class BalanceChanged(val balance: JsonBalance? = null) {
            companion object {
                const val code = 106
            }
        }

        /**
         * deleted has no default, so a payload without it, or with a non-numeric value, fails to
         * decode.
         */
        @Serializable
        class CallRemoved(val deleted: Long) {
            companion object {
                const val code = 603
            }
        }

        /**
         * Like VideoSessionUpdated (610), this wraps one required JsonMessage, so the two can only
         * be told apart by their codes, 608 and 610.
         */
        @Serializable
        class CallsCtiUpdated(val message: JsonMessage) {
            companion object {
                const val code = 608
            }
        }


    // Calls
    @Serializable
    class CallsRemovedAll(
        val toId: Long,
    ) {
        companion object {
            const val code: Int = 604
        }
    }


    /**
     * Call events use 603 for one removed call, 604 for all removed, 605 for the missed count, 608
     * for a CTI update and 610 for a video session update.
     */
    @Serializable
    class CallsMissedCountUpdated(
        val missedCallsCount: Int,
    ) {
        companion object {
            const val code: Int = 605
        }
    }


    // Chats
    @Serializable
    class ChatDraftUpdated(
        val account: String,
        @Serializable(ServerJsonDraftSerializer::class)
        val draft: JsonDraft? = null,
    ) {
        /**
         * The draft property above is decoded through ServerJsonDraftSerializer instead of
         * JsonDraft's own generated serializer, and it is null when the key is absent;
         * WebChatDraftUpdated (814) uses the same serializer.
         */
        companion object {
            const val code = 213
        }
    }


    // Folders
    @Serializable
    class ChatFolderCreated(
        val folder: JsonChatFolder,
    ) {
        /**
         * Folder events run 1501 created, 1502 updated, 1503 deleted, 1504 reordered; creation and
         * update send the full JsonChatFolder, while deletion and reordering send only id strings.
         */
        companion object {
            const val code = 1501
        }
    }

    // Chats
    @Serializable
    class ChatFolderDeleted(val ids: Array<String>) {

        /**
         * Because ids is an Array and these are not data classes, equals and hashCode on two such
         * events compare identity, not contents.
         */
        companion object {
            const val code = 1503
        }
    }


    @Serializable
    class ChatFolderReordered(val ids: Array<String>) {

        companion object {
            const val code = 1504
        }
    }


    @Serializable
    class ChatFolderUpdated(val folder: JsonChatFolder) {

        companion object {
            const val code = 1502
        }
    }


    /**
     * from is the only required key; chat, localId and sid may all be missing. sid is a Long here,
     * while MessageRemoved.RemovedMessage.sid is a String, so the two cannot be compared without
     * conversion.
     */
    @Serializable
    class ChatInvited(
        val chat: JsonChat? = null,
        val from: String,
        val localId: String? = null,
        val sid: Long? = null
    ) {
        companion object {
            const val code = 201
        }
    }

    /**
     * Joined members arrive as full JsonChatMember objects, and the array may be absent.
     */
    @Serializable class ChatJoined(val account:String, val from:String, val members:Array<JsonChatMember>? = null)
    {
        companion object
        {
            const val code = 202
        }
    }


    /**
     * Unlike ChatJoined, kicked members arrive as plain strings, not JsonChatMember objects.
     */
    @Serializable class ChatKicked(val account:String, val from:String, val members:Array<String>? = null)
    {
        companion object
        {
            const val code = 203
        }
    }


    /**
     * Both account and joinLink are required, so an event with no link fails to decode.
     */
    @Serializable class ChatLinkUpdated(val account:String, val joinLink:String)
    {
        companion object
        {
            const val code = 214
        }
    }

    @Serializable
    class ChatOffline (
        val account: String,
        val from: String,
    ) {
        companion object {
            const val code: Int = 204
        }
    }


    /**
     * mute and muteOptions are both optional, so an event may carry either, both or neither;
     * WebChatMute (813), by contrast, requires mute.
     */
    @Serializable
    class ChatMute (
        val account: String,
        val mute: Boolean? = null,
        val muteOptions: JsonChatMuteOptions? = null
    ) {
        companion object {
            const val code: Int = 209
        }
    }


  @Serializable
  class ChatOnline(
    val account: String,
    val from: String,
    val chat: ChatInfo? = null,
  ) {
    /**
     * Optional snapshot of the chat sent with the online event; every field is itself optional, so
     * an empty object decodes to a ChatInfo with all nulls.
     */
    @Serializable
    class ChatInfo(
      val topic: String? = null,
      val avatarId: String? = null,
      val members: Array<JsonChatMember>? = null,
    )

    companion object {
      const val code = 205
    }
  }



  @Serializable
  class ChatPinned(val account: String, val pinned: Boolean) {
    companion object {
      const val code = 211
    }
  }

    @Serializable
    class ChatRemoved(
        val account: String
    ) {

        companion object {
            const val code = 207
        }
    }


    @Serializable
    class ChatRolesUpdate(val account: String, val roles: Array<MemberRole>) {

        /**
         * Each MemberRole pairs an account with its role as a free string; no set of allowed role
         * values is checked while decoding.
         */
        @Serializable
        class MemberRole(
            val account: String,
            val role: String
        )

        companion object {
            const val code = 210
        }
    }


    @Serializable
    class Messages(val messages: Array<JsonMessage>) {

        companion object {
            /**
             * The constant is named MessagesCode rather than code, so code that reads Name.code
             * for every event will not find it on this class.
             */
            const val MessagesCode = 211
        }
    }


    @Serializable
    class ChatUpdated(
        @SerialName("account") val chatId: String,
        val updated: Updated
    ) {
        companion object { const val code = 206 }

        /* Fields of the chat that changed; absent ones stay null. */
        @Serializable
        class Updated(
            val avatarId: String? = null,
            val topic: String? = null,
            val description: String? = null,
            val pinned: Boolean? = null,
            val channelType: String? = null,
            val isPublic: Boolean? = null,
            val showPreviousHistory: Boolean? = null,
            val vksLink: String? = null
        )
    }

    /**
     * There is no single code here: type holds Started (1404) or Ended (1405), so one class serves
     * both events and callers branch on type. data is a required ChatVideoSession.
     */
    @Serializable
    class ChatVksEvent(
        val type: Int,
        val ts: Long,
        val data: ChatVideoSession
    ) {
        companion object {
            const val Ended = 1405
            const val Started = 1404
        }
    }


    /**
     * from is required and fromDeviceId optional, the same pattern as the other events that report
     * the originating device.
     */
    @Serializable
    class ChatsRemovedAll(
        val fromDeviceId: String? = null,
        val from: String
    ) {
        companion object {
            const val code = 208
        }
    }


    /**
     * Conference-room codes run 701 list updated, 702 added, 703 one room updated, 704 deleted,
     * 705 call members changed.
     */
    @Serializable
    class ConferenceRoomAdded(
        val room: JsonConferenceRoom
    ) {
        companion object {
            const val code = 702
        }
    }

@Serializable
        /**
        * The confrooms have been updated.
        */
       class ConferenceRoomsUpdated(
               /**
                * The list of updated conference rooms.
                */
               val confrooms: Array<JsonConferenceRoom>
       ) {
           companion object { const val code = 701 }
       }



       @Serializable
        /**
        * The conference room has been updated.
        * The updated data is included.
        */
       class ConferenceRoomUpdated(
               /**
                * The updated conference room.
                */
               val room: JsonConferenceRoom
       ) {
           companion object { const val code = 703 }
       }



       @Serializable
        /**
        * The conference room has been deleted.
        * The account is included.
        */
       class ConferenceRoomDeleted(
               /**
                * The account of the deleted conference room.
                */
                val account: String
       ) {
           companion object { const val code = 704 }
       }



       @Serializable
        /**
        * The call members of a conference room.
        */
       class ConferenceRoomCallMembers(
                /**
                * The changed conference room.
                */
                val room: JsonConferenceRoom,
                /**
                * The members of the conference room call; left out when null.
                */
                val members: Array<String>? = null
       ) {
           companion object { const val code = 705 }
       }

    /**
     * features is nullable but has no default, so under the default Json settings the key must be
     * present, though its value may be null.
     */
    @Serializable
    class FeatureToggles(val features: Array<String>?) {
        companion object {
            const val code = 112
        }
    }


    @Serializable
    class LogRequest(val logRequestId: String) {
        companion object {
            const val code = 1201
        }
    }


    /**
     * message is required while fromDeviceId is optional, so an event without a message fails to
     * decode.
     */
    @Serializable
    class MessageAdded(
        val fromDeviceId: String? = null,
        val message: JsonMessage
    ) {
        companion object {
            const val code = 401
        }
    }


    /**
     * account is optional here, while MessageRead (406) requires it; otherwise both carry the same
     * required from and till and optional fromDeviceId.
     */
    @Serializable
    class MessageDelivered(
        val account: String? = null,
        val from: String,
        val till: Long,
        val fromDeviceId: String? = null
    ) {
        companion object {
            const val code = 405
        }
    }

    @Serializable
    class MessageEndTyping(
        val account: String,
        val from: String,
    ) {
        companion object {
            const val code = 408
        }
    }


    @Serializable
    class MessageRead(
        val account: String,
        val from: String,
        val till: Long,
        val fromDeviceId: String? = null
    ) {
        companion object {
            const val code = 406
        }
    }


    @Serializable
    class MessageRemoved(
        val account: String,
        val deleted: Array<RemovedMessage>,
    ) {
        /**
         * Each removed entry identifies a message by its required server sid string, with the
         * client localId optional.
         */
        @Serializable
        class RemovedMessage(
            val sid: String,
            val localId: String? = null
        )

        companion object {
            const val code = 403
        }
    }


    /**
     * MessageUpdated event. Message update
     *
     * @param message updated message
     * @param fromDeviceId an optional ID of the device which initiated the message update
     */
    @Serializable
    class MessageUpdated(
        val fromDeviceId: String? = null,
        val message: JsonMessage? = null
    ) { companion object { const val code = 402 } }


    /**
     * MessagesRemovedByType event. All messages of a particular type removed from a conversation
     *
     * @param account account name which contains messages that were removed
     * @param messageType message type
     * @param beforeSid sid of the message that bounds the removal
     */
    @Serializable
    class MessagesRemovedByType(
        val account: String,
        val messageType: String,
        val beforeSid: Long
    ) { companion object { const val code = 410 } }


    /**
     * OutgoingLinesChanged event. Current user's outgoing lines were changed
     * @param outgoinglines the new list of user's current outgoing line numbers
     */
    @Serializable
    class OutgoingLinesChanged(
        val outgoinglines: Array<String>
    ) { companion object { const val code = 107 } }


    /**
     * PermissionChanged event. Current user's permissions were changed
     * @param permission the new permissions
     *
     * The permission object has no default, so decoding fails if it is absent. Inside it, a null
     * flag means the key was missing, which is different from false. Keys must match the property
     * names exactly.
     */
    @Serializable
    data class PermissionChanged(val permission: UserPermission) {
        /**
         * PermissionChanged and its UserPermission are data classes, unlike the other events, so
         * two instances with the same flags compare equal and copy can derive a changed set.
         */
        companion object { const val code = 109 }

        // Every flag is optional and defaults to null when absent.
        @Serializable
        data class UserPermission(val telephonyModify: Boolean? = null,
                                  val faxSend: Boolean? = null,
                                  val balanceView: Boolean? = null,
                                  val balancePayment: Boolean? = null,
                                  val callRecordsStatus: Boolean? = null,
                                  val callRecordsListen: Boolean? = null,
                                  val outgoingLineModify: Boolean? = null,
                                  val webchatOperatorActions: Boolean? = null,
                                  val addressbookAccess: Boolean? = null,
                                  val addressbookCanCreate: Boolean? = null,
                                  val addressbookCanDelete: Boolean? = null,
                                  val memberscardAutosecretaryManage: Boolean? = null,
                                  val paidServicesAccess: Boolean? = null,
                                  val conferenceRoomsAccess: Boolean? = null,
                                  val voiceMessagesSettingsAccess: Boolean? = null,
                                  val publicChannelCreate: Boolean? = null,
                                  val publicChatCreate: Boolean? = null,
                                  val publicChannelSearch: Boolean? = null,
                                  val publicChatSearch: Boolean? = null,
                                  val chatAccess: Boolean? = null,
                                  val vksChatAccess: Boolean? = null
        )
    }

    /**
     * MessageTyping event
     *
     * @param account the account tag where conversation happens
     * @param from user who is typing
     */
    @Serializable
    class MessageTyping(
        val account: String,
        val from: String
    ) { companion object { const val code = 407 } }


    /**
     * вочих пользователи изменение разрешений
     */
    @Serializable
    class PermissionsChanged(
        val permissions: UserPermissions
    ) {
        /**
         * PermissionsChanged (108) and PermissionChanged (109) differ by one letter: this one
         * decodes into ellevio.messenger.UserPermissions, the other into its own nested
         * UserPermission.
         */
        companion object {
            const val code = 108
        }
    }


    /**
     * PersonalListChanged (312) and PersonalListRemoved (313) share this shape: a required from
     * and an optional fromDeviceId.
     */
    @Serializable
    class PersonalListChanged(val from: String, val fromDeviceId: String? = null) {
        companion object {
            const val code = 312
        }
    }


    @Serializable
    class PersonalListRemoved(val from: String, val fromDeviceId: String? = null) {
        companion object {
            const val code = 313
        }
    }


    @Serializable
    class PersonalRemoved(val contact: JsonPersonalRemovedContact) {
        companion object {
            const val code = 310
        }
    }


    /**
     * avatarUpdated is the only property in this file with a non-null default: a payload without
     * the key decodes as true, so the avatar counts as changed unless the server sends false.
     */
    @Serializable
    class PersonalSaved(
        val fromDeviceId: String? = null,
        val contact: JsonPersonalContact,
        val avatarUpdated: Boolean = true
    ) {
        companion object {
            const val code = 311
        }
    }


	/**
	 * account is optional, so an empty body still decodes, yielding an event with no account.
	 */
	@Serializable
	class RosterContactRemoved(val account:String? = null) {

		companion object {

			const val code : Int = 304

		}

	}


	/**
	 * Every field is optional here, while RosterFlagsChanged (307) requires both account and an
	 * integer flags value.
	 */
	@Serializable
	class RosterChanged(val from : String? = null, val vcard : JsonVcard? = null, val flags : Int? = null) {

		companion object {

			const val code : Int = 306

		}

	}


	@Serializable
	class RosterFlagsChanged(val account : String, val flags : Int) {

		companion object {

			const val code : Int = 307

		}

	}


	/**
	 * Both the account list and chatPermission are required; one event applies a single
	 * chatPermission value to every listed account.
	 */
	@Serializable
	class RosterRoleChanged(val updatedAccounts : Array<String>,val chatPermission : Boolean) {

		companion object {

			const val code : Int = 315

		}

	}

    /**
     * Ticket events use 1300 for added and 1301 for updated, and both carry a full required
     * Ticket.
     */
    @Serializable
    class SupportTicketAdded(
        val ticket: Ticket
    ) {
        companion object {
            const val code = 1300
        }
    }


    @Serializable
    class SupportTicketUpdated(
        val ticket: Ticket,
    ) {
        companion object {
            const val code = 1301
        }
    }


    /**
     * ts and from are required; status is optional here, while WebchatUserStatusChanged (801)
     * requires it.
     */
    @Serializable
    class StatusChanged(
        val ts: Long,
        val from: String,
        val fromDeviceId: String? = null,
        val status: JsonStatus? = null,
        val device: JsonUserDevice? = null,
    ) {
        companion object {
            const val code = 101
        }
    }

    /**
     * action is a free string; nothing here restricts its values.
     */
    @Serializable
    class UserDevicesChanged(
            val from: String,
            val device: JsonUserDevice? = null,
            val action: String? = null
    ) {
        companion object {
            const val code = 308
        }
    }


    /**
     * deleted is a nullable Boolean, so it has three states: true, false, or null when the key is
     * missing.
     */
    @Serializable
    class VcardChanged(
            val account: String,
            val vcard: JsonVcard? = null,
            val deleted: Boolean? = null,
            val fromDeviceId: String? = null,
    ) {
        companion object {
            const val code = 105
        }
    }


    /**
     * All three fields are optional, so an empty object decodes into an event with no account and
     * no names.
     */
    @Serializable
    class VcardNameChanged(
            val account: String? = null,
            val firstName: String? = null,
            val lastName: String? = null
    ) {
        companion object {
            const val code = 102
        }
    }

    @Serializable class VideoSessionUpdated(val message: JsonMessage) {
        companion object {
            const val code = 610
        }
    }


    /**
     * Событие звонка в VKS.
     * @param type Тип события (см. константы в companion object).
     * @param ts Временная метка события.
     * @param accessKey Ключ доступа к сессии.
     * @param sessionId Идентификатор сессии.
     * @param from Отправитель события.
     * @param answer Данные ответа на звонок.
     * @param answeredBy Тот, кто ответил на звонок.
     */
    @Serializable class VksEvent(
        val type: Int,
        val ts: Long,
        val accessKey: String,
        val sessionId: String,
        val from: String? = null,
        val answer: Answer? = null,
        val answeredBy: String? = null
    ) {
        /**
         * Invite, Missed and Answered are the values for type; accessKey and sessionId are
         * required for every kind, while from, answer and answeredBy are optional.
         */
        companion object {
            const val Invite = 1401
            const val Missed = 1402
            const val Answered = 1403
        }
        /**
         * Answer's code is a field of the answer body, not an event code constant like the
         * companion values elsewhere in this file.
         */
        @Serializable class Answer(val code: Int, val type: String)
    }

    /**
     * Событие - запись видеоконференции
     */
    @Serializable
    class VksRecordEvent(
        val type: Int,
        val sessionId: String,
        val recordId: String
    ) {
        /**
         * type holds one of these seven values, running in order from 1701 to 1707; recordId and
         * sessionId are required for every kind.
         */
        companion object {
            /**
             * Начало записи
             */
            const val Start = 1701

            /**
             * Конец записи
             */
            const val Stop = 1702

            /**
             * Идет обработка записи
             */
            const val Processing = 1703

            /**
             * Ссылка на запись готова
             */
            const val LinkReady = 1704

            /**
             * Ссылка на запись удалена по истечению срока хранения
             */
            const val LinkExpired = 1705

            /**
             * Запись удалена по истечению срока хранения
             */
            const val Expired = 1706

            /**
             * Ошибка записи
             */
            const val Failed = 1707
        }
    }


    /**
     * Веб-чат добавлен
     * @property chat JsonChat    Чат добавлен
     * @property my Boolean?      Чат является Моим чатом
     */
    @Serializable
    class WebChatAdded(
        val chat: JsonChat,
        val my: Boolean? = null
    ) {
        /**
         * Web-chat codes run from 801 to 814; this class requires a full JsonChat, while my may be
         * absent.
         */
        companion object {
            /**
             * Код создания (добавления) нового чата
             */
            const val code = 802
        }
    }


    /**
     * Обновление черновика веб-чата
     * @property account String    Идентификатор чата
     */
    @Serializable
    class WebChatDraftUpdated(
        val account: String,
        @Serializable(with = ServerJsonDraftSerializer::class)
        val draft: JsonDraft? = null
    ) {
        companion object {
            /**
             * Код обновления черновика веб-чата
             */
            const val code = 814
        }
    }


    /**
     * Сигнал о готовности истории веб-чатов для считывания
     * @property account   String: Идентификатор чата
     */
    @Serializable
    class WebChatHistoryReady(
        val account: String
    ) {
        companion object {
            /**
             * Код готовности истории чата
             */
            const val code = 812
        }
    }

    /**
     * No properties: the event means only its code, and under the default Json settings an object
     * with unexpected keys fails to decode unless ignoreUnknownKeys is enabled.
     */
    @Serializable
    class WebChatListChanged() {
        companion object {
            const val code = 810
        }
    }


    @Serializable
    class WebChatMessageAdded(val message: JsonMessage) {
        companion object {
            const val code = 808
        }
    }


    /**
     * Unlike MessageDelivered, both account and till are required here, and WebChatMessageRead
     * (806) has the same shape.
     */
    @Serializable
    class WebChatMessageDelivered(val account: String, val till: Long) {
        companion object {
            const val code = 807
        }
    }


    /**
     * Typing events for web chats (804 and 805) carry no account, unlike MessageTyping and
     * MessageEndTyping.
     */
    @Serializable
    class WebChatMessageEndTyping() {
        companion object {
            const val code = 805
        }
    }


    @Serializable
    class WebChatMessageRead(val account: String, val till: Long) {
        companion object {
            const val code = 806
        }
    }


    @Serializable
    class WebChatMessageTyping() {
        companion object {
            const val code = 804
        }
    }

    /**
     * reason is a required integer; its values are not defined in this file.
     */
    @Serializable
    class WebChatRemoved(
        val account: String,
        val reason: Int
    ) {
        companion object {
            const val code = 803
        }
    }


    /**
     * Declared without parentheses, yet it still has a no-argument constructor and serializes like
     * the other empty web-chat events.
     */
    @Serializable
    class WebChatsRemovedAll {
        companion object {
            const val code = 809
        }
    }


    /**
     * mute is required, and expireAt may be absent, in which case it decodes as null.
     */
    @Serializable
    class WebChatMute(
        val account: String,
        val mute: Boolean,
        val expireAt: Long? = null
    ) {
        companion object {
            const val code = 813
        }
    }


    /**
     * Both widget fields are optional, so an empty body decodes with neither an id nor a name.
     */
    @Serializable
    class WebChatWidgetNameChanged(
        val widgetId: String? = null,
        val widgetName: String? = null
    ) {
        companion object {
            const val code = 811
        }
    }


    /** Event sent when a webchat user's status changes. */
    @Serializable
    class WebchatUserStatusChanged(
            val ts: Long,
            val account: String,
            val status: JsonStatus,
    ) {
        companion object {
            const val code = 801
        }
    }
}
