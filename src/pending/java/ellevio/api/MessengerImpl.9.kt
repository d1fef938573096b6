package ellevio.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.api.tickets.SupportTicketsApi
import ellevio.classes.Foreground
import ellevio.messenger.Calling
import ellevio.messenger.ChatFolders
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.UserProfile
import ellevio.messenger.WebChatting
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.serialization.get
import ellevio.serialization.json
import ellevio.singletons.Log

/**
 * One object implements all of these interfaces and dispatches every incoming event. Only support
 * ticket updates go to the injected supportTicketsApi.
 */
class MessengerImpl(
    private val supportTicketsApi: SupportTicketsApi,
) : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener,
    Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo,
    WebChatting, OnlineHistoryController {

    companion object {
        /**
         * The fully qualified class name is used as the log tag.
         */
        private val TAG = MessengerImpl::class.java.name
    }

    // Routes raw server events to their handlers by the "type" code; unknown codes are ignored.
    private fun handleEvents(pack: Array<JsonElement>) {
        // An empty pack returns before any logging or reporting.
        if (pack.isEmpty()) {
            return
        }

        try {
            for (obj in pack) {
                // This line sits outside the per-event try, so an exception here skips every later
                // event in the pack. The "jsonPrimitive" extension throws IllegalArgumentException
                // when "type" is an object or array. A missing "type", or one that is not an Int,
                // yields null, and null matches no branch.
                val type = get(obj, "type")?.jsonPrimitive?.intOrNull
                // Each event gets its own try, so a payload that fails to decode is logged and
                // reported, and the loop moves on to the next event. Events are handled strictly
                // in array order, one at a time.
                try {
                    // Branch order is not significant: each code appears once, and codes with no
                    // branch fall through with nothing done. When adding a code, check that it is
                    // not already used in another range. A duplicate here would only be flagged as
                    // unreachable code, and the later branch would never run.
                    when (type) {
                        // Each branch decodes with the shared "json" instance. How unknown keys or
                        // missing fields are treated depends on that instance's configuration, and
                        // a failure lands in the catch below.
                        101 -> json.decodeFromJsonElement<Events.StatusChanged>(obj).let {
                            handleEventStatus(it)
                        }
                        102 -> json.decodeFromJsonElement<Events.VcardNameChanged>(obj).let {
                            handleEventVcardNameChanged(it)
                        }
                        103 -> json.decodeFromJsonElement<Events.AvatarChanged>(obj).let {
                            handleEventAvatarChanged(it)
                        }
                        105 -> json.decodeFromJsonElement<Events.VcardChanged>(obj).let {
                            handleEventVcardChanged(it)
                        }
                        106 -> json.decodeFromJsonElement<Events.BalanceChanged>(obj).let {
                            handleEventBalanceChanged(it)
                        }
                        107 -> json.decodeFromJsonElement<Events.OutgoingLinesChanged>(obj).let {
                            handleEventOutgoingLinesChanged(it)
                        }
                        108 -> json.decodeFromJsonElement<Events.PermissionsChanged>(obj).let {
                            handleEventPermissionsChanged(it)
                        }
                        109 -> json.decodeFromJsonElement<Events.PermissionChanged>(obj).let {
                            handleEventPermissionChanged(it)
                        }
                        112 -> json.decodeFromJsonElement<Events.FeatureToggles>(obj).let {
                            handleEventFeatureToggles(it)
                        }
                        308 -> json.decodeFromJsonElement<Events.UserDevicesChanged>(obj).let {
                            handleEventUserDevicesChanged(it)
                        }
                        304 -> json.decodeFromJsonElement<Events.RosterContactRemoved>(obj).let {
                            handleEventRosterContactRemoved(it)
                        }
                        306 -> json.decodeFromJsonElement<Events.RosterChanged>(obj).let {
                            handleEventRosterChanged(it)
                        }
                        307 -> json.decodeFromJsonElement<Events.RosterFlagsChanged>(obj).let {
                            handleEventRosterFlagsChanged(it)
                        }
                        311 -> json.decodeFromJsonElement<Events.PersonalSaved>(obj).let {
                            handleEventPersonalSaved(it)
                        }
                        310 -> json.decodeFromJsonElement<Events.PersonalRemoved>(obj).let {
                            handleEventPersonalRemoved(it)
                        }
                        312 -> json.decodeFromJsonElement<Events.PersonalListChanged>(obj).let {
                            handleEventPersonalListChanged(it)
                        }
                        313 -> json.decodeFromJsonElement<Events.PersonalListRemoved>(obj).let {
                            handleEventPersonalListRemoved(it)
                        }
                        315 -> json.decodeFromJsonElement<Events.RosterRoleChanged>(obj).let {
                            handleEventRosterRoleChanged(it)
                        }
                        201 -> json.decodeFromJsonElement<Events.ChatInvited>(obj).let {
                            handleEventChatInvited(it)
                        }
                        202 -> json.decodeFromJsonElement<Events.ChatJoined>(obj).let {
                            handleEventChatJoined(it)
                        }
                        203 -> json.decodeFromJsonElement<Events.ChatKicked>(obj).let {
                            handleEventChatKicked(it)
                        }
                        205 -> json.decodeFromJsonElement<Events.ChatOnline>(obj).let {
                            handleEventChatOnline(it)
                        }
                        204 -> json.decodeFromJsonElement<Events.ChatOffline>(obj).let {
                            handleEventChatOffline(it)
                        }
                        207 -> json.decodeFromJsonElement<Events.ChatRemoved>(obj).let {
                            handleEventChatRemoved(it)
                        }
                        208 -> json.decodeFromJsonElement<Events.ChatsRemovedAll>(obj).let {
                            handleEventChatsRemovedAll(it, false)
                        }
                        206 -> json.decodeFromJsonElement<Events.ChatUpdated>(obj).let {
                            handleEventChatUpdated(it)
                        }
                        209 -> json.decodeFromJsonElement<Events.ChatMute>(obj).let {
                            handleEventChatMute(it, false)
                        }
                        210 -> json.decodeFromJsonElement<Events.ChatRolesUpdate>(obj).let {
                            handleEventChatRolesUpdate(it)
                        }
                        211 -> json.decodeFromJsonElement<Events.ChatPinned>(obj).let {
                            handleEventChatPinned(it)
                        }
                        213 -> json.decodeFromJsonElement<Events.ChatDraftUpdated>(obj).let {
                            handleEventChatDraft(it, false)
                        }
                        214 -> json.decodeFromJsonElement<Events.ChatLinkUpdated>(obj).let {
                            handleEventChatLink(it)
                        }
                        1501 -> json.decodeFromJsonElement<Events.ChatFolderCreated>(obj).let {
                            handleEventChatFolderCreated(it)
                        }
                        1502 -> json.decodeFromJsonElement<Events.ChatFolderUpdated>(obj).let {
                            handleEventChatFolderUpdated(it)
                        }
                        1503 -> json.decodeFromJsonElement<Events.ChatFolderDeleted>(obj).let {
                            handleEventChatFolderDeleted(it)
                        }
                        1504 -> json.decodeFromJsonElement<Events.ChatFolderReordered>(obj).let {
                            handleEventChatFolderReordered(it)
                        }
                        // message CRUD
                        401 -> json.decodeFromJsonElement<Events.MessageAdded>(obj).let {
                            handleEventMessageAdded(it, false)
                        }
                        403 -> json.decodeFromJsonElement<Events.MessageRemoved>(obj).let {
                            handleEventMessageRemoved(it)
                        }
                        410 -> json.decodeFromJsonElement<Events.MessagesRemovedByType>(obj).let {
                            handleEventMessagesRemovedByType(it, false)
                        }
                        402 -> json.decodeFromJsonElement<Events.MessageUpdated>(obj).let {
                            handleEventMessageUpdated(it, false)
                        }
                        405 -> json.decodeFromJsonElement<Events.MessageDelivered>(obj).let {
                            handleEventMessageDelivered(it, false)
                        }
                        406 -> json.decodeFromJsonElement<Events.MessageRead>(obj).let {
                            handleEventMessageRead(it, false)
                        }
                        407 -> json.decodeFromJsonElement<Events.MessageTyping>(obj).let {
                            handleEventMessageTyping(it, false)
                        }
                        408 -> json.decodeFromJsonElement<Events.MessageEndTyping>(obj).let {
                            handleEventMessageEndTyping(it, false)
                        }
                        // calls
                        603 -> json.decodeFromJsonElement<Events.CallRemoved>(obj).let {
                            handleEventCallRemoved(it)
                        }
                        604 -> json.decodeFromJsonElement<Events.CallsRemovedAll>(obj).let {
                            handleEventCallsRemovedAll(it)
                        }
                        605 -> json.decodeFromJsonElement<Events.CallsMissedCountUpdated>(obj).let {
                            handleEventCallsMissedCountUpdated(it)
                        }
                        608 -> json.decodeFromJsonElement<Events.CallsCtiUpdated>(obj).let {
                            handleEventCallsCtiUpdated(it)
                        }
                        610 -> json.decodeFromJsonElement<Events.VideoSessionUpdated>(obj).let {
                            handleEventVideoSessionUpdated(it)
                        }
                        // conference events
                        701 -> json.decodeFromJsonElement<Events.ConferenceRoomsUpdated>(obj).let {
                            handleConferenceRoomsUpdated(it)
                        }
                        702 -> json.decodeFromJsonElement<Events.ConferenceRoomAdded>(obj).let {
                            handleConferenceRoomAdded(it)
                        }
                        703 -> json.decodeFromJsonElement<Events.ConferenceRoomUpdated>(obj).let {
                            handleConferenceRoomUpdated(it)
                        }
                        704 -> json.decodeFromJsonElement<Events.ConferenceRoomDeleted>(obj).let {
                            handleConferenceRoomDeleted(it)
                        }
                        705 -> json.decodeFromJsonElement<Events.ConferenceRoomCallMembers>(obj).let {
                            handleConferenceRoomCallMembers(it)
                        }

                        // web chats
                        804 -> json.decodeFromJsonElement<Events.MessageTyping>(obj).let {
                            handleEventMessageTyping(it, true)
                        }
                        805 -> json.decodeFromJsonElement<Events.MessageEndTyping>(obj).let {
                            handleEventMessageEndTyping(it, true)
                        }
                        806 -> json.decodeFromJsonElement<Events.MessageRead>(obj).let {
                            handleEventMessageRead(it, true)
                        }
                        807 -> json.decodeFromJsonElement<Events.MessageDelivered>(obj).let {
                            handleEventMessageDelivered(it, true)
                        }
                        808 -> json.decodeFromJsonElement<Events.MessageAdded>(obj).let {
                            handleEventMessageAdded(it, true)
                        }
                        802 -> json.decodeFromJsonElement<Events.WebChatAdded>(obj).let {
                            handleEventWebchatAdded(it)
                        }
                        803 -> json.decodeFromJsonElement<Events.WebChatRemoved>(obj).let {
                            handleEventWebchatRemoved(it)
                        }
                        801 -> json.decodeFromJsonElement<Events.WebchatUserStatusChanged>(obj).let {
                            handleEventWebchatUserStatusChanged(it)
                        }
                        // Shares the ChatsRemovedAll payload with code 208; only the true flag
                        // sets it apart.
                        809 -> json.decodeFromJsonElement<Events.ChatsRemovedAll>(obj).let {
                            handleEventChatsRemovedAll(it, true)
                        }
                        // No payload is decoded for this code, so fields sent with it are never
                        // read.
                        810 -> handleEventWebchatListChanged()
                        811 -> json.decodeFromJsonElement<Events.WebChatWidgetNameChanged>(obj).let {
                            handleEventWebchatWidgetNameChanged(it)
                        }
                        812 -> json.decodeFromJsonElement<Events.WebChatHistoryReady>(obj).let {
                            handleEventWebChatHistoryReady(it)
                        }
                        813 -> json.decodeFromJsonElement<Events.ChatMute>(obj).let {
                            handleEventChatMute(it, true)
                        }
                        814 -> json.decodeFromJsonElement<Events.ChatDraftUpdated>(obj).let {
                            handleEventChatDraft(it, true)
                        }

                        // vks
                        1401, 1402, 1403 -> json.decodeFromJsonElement<Events.VksEvent>(obj).let {
                            handleEventVksEvent(it)
                        }
                        1404, 1405 -> json.decodeFromJsonElement<Events.ChatVksEvent>(obj).let {
                            handleEventChatVksEvent(it)
                        }
                        // All seven record codes go to a single handler with one payload class.
                        1701, 1702, 1703, 1704, 1705, 1706, 1707 -> json.decodeFromJsonElement<Events.VksRecordEvent>(obj).let {
                            handleEventVksRecord(it)
                        }

                        // ticket update
                        1300, 1301 -> json.decodeFromJsonElement<Events.SupportTicketUpdated>(obj).let {
                            supportTicketsApi.handleSupportTicketUpdate(it)
                        }
                        1201 -> json.decodeFromJsonElement<Events.LogRequest>(obj).let {
                            handleEventLogRequest(it)
                        }
                    }
                } catch (e: Throwable) {
                    // The whole raw event is written to the log so the failing payload can be
                    // inspected. Anything sensitive in it ends up in the log too.
                    Log.eP(TAG, "#event #error json failure: $obj", e)
                    SentryHub.capture(e, ServiceName.Talker)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, e)
            SentryHub.capture(e, ServiceName.Talker)
        }
    }
}
