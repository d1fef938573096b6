package ellevio.api

import com.pelmebex.talker.main.master.contacts.device.checkABSources
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.api.tickets.SupportTicketsApi
import ellevio.classes.Foreground
import ellevio.messenger.AuthStorage
import ellevio.messenger.Avatars
import ellevio.messenger.CallSettings
import ellevio.messenger.Calling
import ellevio.messenger.ChatFolders
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FullName
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Profile
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.serialization.get
import ellevio.serialization.getJson
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

class MessengerImpl
        : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener,
        Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController
         {

    companion object {
        private val TAG = MessengerImpl::class.java.name
    }

    internal val profile: Profile
    private val authStorage: AuthStorage
    private val statusStorage: StatusStorage
    private val vcardStorage: VcardStorage
    private val avatars: Avatars

    private val userDeviceStorage: UserDeviceStorage

    private val supportTicketsApi: SupportTicketsApi

// Offline events are dispatched by their integer "type" field, in array order. An empty array
// returns before any work.
private fun handleOfflineEvents(events: Array<JsonElement>) {
    if (events.isEmpty()) {
        return
    }

    // This catch covers failures outside the per-event block, such as reading the type field. Such
    // a failure ends the loop, and the remaining events are not handled.
    try {
        for (event in events) {
            // A missing or non-integer type gives null, which matches no branch, so that event is
            // skipped without a log.
            val type = event["type"]?.jsonPrimitive?.intOrNull

            // Each event is decoded and handled on its own, so one bad event does not stop the rest
            runCatching {
                when (type) {


                    103 -> {
                        handleOfflineEventAvatarChanged(getJson().decodeFromJsonElement(OfflineEvents.AvatarUpdated.serializer(), event))
                    }
                    314 -> {
                        handleOfflineEventPersonalContactAvatarChanged(
                            getJson().decodeFromJsonElement(OfflineEvents.PersonalContactAvatarUpdated.serializer(), event)
                        )
                    }
                    201 -> {
                        handleOfflineEventChatInvited(getJson().decodeFromJsonElement(OfflineEvents.ChatInvited.serializer(), event))
                    }
                    502 -> handleOfflineEventChatRemoved(getJson().decodeFromJsonElement(OfflineEvents.ChatRemoved.serializer(), event))
                    503 -> {
                        // 503 and 903 share one payload type. Only the isWebChat flag tells the
                        // regular case from the web-chat case; 504/904 and 506/908 follow the same
                        // pairing.
                        handleOfflineEventAllChatsRemoved(getJson().decodeFromJsonElement(OfflineEvents.AllChatsRemoved.serializer(), event), isWebChat = false)
                    }
                    501 -> handleOfflineEventChatUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatUpdated.serializer(), event))
                    504 -> {
                        handleOfflineEventChatMarksUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatMarksUpdated.serializer(), event), isWebChat = false)
                    }
                    505 -> {
                        handleOfflineEventChatRemoteReadUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatRemoteReadUpdated.serializer(), event), isWebChat = false)
                    }
                    506 -> {
                        // Drafts arrive in the same shape as the live event, so the live handler
                        // is reused here.
                        handleEventChatDraft(getJson().decodeFromJsonElement(Events.ChatDraftUpdated.serializer(), event), isWebChat = false)
                    }
                    507 -> {
                        handleOfflineEventRosterChanged(getJson().decodeFromJsonElement(OfflineEvents.RosterChanged.serializer(), event))
                    }
                    OfflineEvents.chatFolderCreated_code -> {
                        handleEventChatFolderCreated(getJson().decodeFromJsonElement(Events.ChatFolderCreated.serializer(), event))
                    }
                    OfflineEvents.chatFolderUpdated_code -> {
                        handleEventChatFolderUpdated(getJson().decodeFromJsonElement(Events.ChatFolderUpdated.serializer(), event))
                    }
                    OfflineEvents.chatFolderDeleted_code -> {
                        handleEventChatFolderDeleted(getJson().decodeFromJsonElement(Events.ChatFolderDeleted.serializer(), event))
                    }
                    OfflineEvents.chatFolderReordered_code -> {
                        handleEventChatFolderReordered(getJson().decodeFromJsonElement(Events.ChatFolderReordered.serializer(), event))
                    }
                    901 -> {
                        handleOfflineEventWebChatUpdated(getJson().decodeFromJsonElement(OfflineEvents.WebChatUpdated.serializer(), event))
                    }
                    902 -> {
                        handleOfflineEventWebChatRemoved(getJson().decodeFromJsonElement(OfflineEvents.WebChatRemoved.serializer(), event))
                    }
                    903 -> {
                        handleOfflineEventAllChatsRemoved(getJson().decodeFromJsonElement(OfflineEvents.AllChatsRemoved.serializer(), event), isWebChat = true)
                    }
                    904 -> {
                        handleOfflineEventChatMarksUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatMarksUpdated.serializer(), event), isWebChat = true)
                    }
                    905 -> {
                        // The payload of 905 is not decoded, so only the event type matters.
                        handleEventWebchatListChanged()
                    }
                    906 -> {
                        handleEventWebchatWidgetNameChanged(getJson().decodeFromJsonElement(Events.WebChatWidgetNameChanged.serializer(), event))
                    }
                    907 -> {
                        handleEventWebChatHistoryReady(getJson().decodeFromJsonElement(Events.WebChatHistoryReady.serializer(), event))
                    }
                    908 -> {
                        handleEventChatDraft(getJson().decodeFromJsonElement(Events.ChatDraftUpdated.serializer(), event), isWebChat = true)
                    }
                    1202 -> {
                        handleEventLogRequest(getJson().decodeFromJsonElement(Events.LogRequest.serializer(), event))
                    }
                    // Both 1300 and 1301 are decoded as the same ticket update.
                    1300, 1301 -> {
                        supportTicketsApi.handleSupportTicketUpdate(getJson().decodeFromJsonElement(Events.SupportTicketUpdated.serializer(), event))
                    }
                }
            }.onFailure {
                // The whole event JSON is written to the log next to the failure.
                Log.eP(TAG, "#offline event #error json failure: $event", it)
                SentryHub.capture(it, ServiceName.Talker)
            }
        }
    } catch (t: Throwable) {
        Log.e(TAG, t)
        SentryHub.capture(t, ServiceName.Talker)
    }
}

    private fun handleEventStatus(event: Events.StatusChanged) {
        Log.p(TAG,"#event #status: $event")

        statusStorage.set(event.from, event.status.toStatus())

        // The stored device changes only when the event carries one. An event without a device
        // keeps the previous value.
        if (event.device != null) {
            userDeviceStorage.device = event.device.toUserDevice()
        }
    }

    private fun handleEventVcardNameChanged(event: Events.VcardNameChanged) {
        // A missing first name is only reported, the update still goes on with an empty one
        if (event.firstName == null) {
            Log.wtf("check", "firstName should be not null" + "\n" + getCurrentStackTrace())
        }
        val account = event.account
        // A null account means the change is for the user's own account.
        if (account != null) {
            vcardStorage.update(event.account, FullName(event.firstName ?: "", event.lastName))
        } else {
            vcardStorage.update(authStorage.getMyAccount(), FullName(event.firstName ?: "", event.lastName))
        }
    }

    private fun handleEventAvatarChanged(event: Events.AvatarChanged) {
        val account = event.account
        // The old URI has to be read before the update. Otherwise cache invalidation would get the
        // new URI twice.
        val old = vcardStorage.vcard(account).avatarUri
        val avatarUri = event.avatarId.toAvatarUri()
        vcardStorage.update(account, null, avatarUri)
        Log.p(TAG, "#event #avatar: $account, $avatarUri, old: $old")
        avatars.invalidateCached(account, avatarUri, old)
    }

    private fun handleEventVcardChanged(event: Events.VcardChanged) {
        Log.p(TAG, "#event #vcard: $event")
        val account = event.account
        // A missing vcard is stored as Vcard.EMPTY, replacing any earlier entry for that account.
        val vcard = event.vcard?.toVcard(event.account, event.deleted) ?: Vcard.EMPTY
        vcardStorage.update(account, vcard)
        if (account == myAccount) {
            // Telephony settings change only for the own account, and only when the vcard yields
            // settings. Otherwise the earlier settings stay.
            CallSettings.fromVcard(vcard)?.let {
                profile.telephonySettings = it
            }
        }
    }

    private fun handleEventBalanceChanged(event: Events.BalanceChanged) {
        Log.p(TAG, "#balance event: $event")
        profile.balance = event.balance.toReadableString()
    }


    private fun handleEventOutgoingLinesChanged(event: Events.OutgoingLinesChanged) {
        // The event's own line list is only logged; the lines are reloaded through
        // updateOutgoingLines.
        Log.p(TAG, "#event: outgoing lines: ${event.outgoinglines}")
        updateOutgoingLines()
    }

    private fun handleEventPermissionsChanged(event: Events.PermissionsChanged) {
        Log.d(TAG, "#event: permissions: ${event.permissions}")
        // The permissions are stored before checkABSources runs, so that check sees the new set.
        profile.setPermissions(event.permissions)
        checkABSources()
    }

}
