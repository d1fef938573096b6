package ellevio.api

import com.pelmebex.talker.main.master.contacts.device.checkABSources
import ellevio.classes.Foreground
import ellevio.messenger.Avatars
import ellevio.messenger.Calling
import ellevio.messenger.ChatFolders
import ellevio.messenger.Chatting
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.UserDeviceActions
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.WebChatting
import ellevio.singletons.Log

class MessengerImpl(
    internal val profile: Profile,
    private val network: Network,
    private val store: KVStore,
    private val db: MessengerDatabase,
    private val executors: Executors,
    private val appUi: AppUi
) : Session,
    UserProfile,
    ConnectivityMonitor.Listener,
    Foreground.Listener,
    Chatting, ChatFolders, Calling,
    ServerSettings,
    ServerMiscInfo,
    WebChatting,
    OnlineHistoryController {

    private val vcardStorage: VcardStorage = db.vcards
    /**
     * Declared after vcardStorage, which it takes as an argument, so this order has to stay.
     */
    private val avatars: Avatars =
        AvatarsService(network, appUi, profile, vcardStorage, db.personalContacts, executors)
    private val userDeviceStorage: UserDeviceStorage = UserDeviceStorageImpl(db.userDevices)
    private val rosterStorage: RosterStorage = RosterMemory(store, profile)
    private val personalContactsStorage: PersonalContactsStorage =
        PersonalContactsStorageMemory(db.personalContacts)

    private val roomsStorage: ConferenceRoomStorage = ConferenceRoomStorageMemory(
        jsonRoom = profile.jsonFactory.room()
    )

    /**
     * Each permission field left null in the event keeps its current value, so a partial event
     * changes only the fields it carries.
     */
    private fun handleEventPermissionChanged(event: Events.PermissionChanged) {
        Log.d(TAG, "#event: permission: ${event.permission}")
        val permissions = profile.permissions
        profile.permissions = permissions
            .copy(
                telephonyModify = event.permission.telephonyModify ?: permissions.telephonyModify,
                faxSend = event.permission.faxSend ?: permissions.faxSend,
                balanceView = event.permission.balanceView ?: permissions.balanceView,
                balancePayment = event.permission.balancePayment ?: permissions.balancePayment,
                callRecordsStatus = event.permission.callRecordsStatus
                    ?: permissions.callRecordsStatus,
                callRecordsListen = event.permission.callRecordsListen
                    ?: permissions.callRecordsListen,
                outgoingLineModify = event.permission.outgoingLineModify
                    ?: permissions.outgoingLineModify,
                webchatOperatorActions = event.permission.webchatOperatorActions
                    ?: permissions.webchatOperatorActions,
                addressbookAccess = event.permission.addressbookAccess
                    ?: permissions.addressbookAccess,
                addressbookCanCreate = event.permission.addressbookCanCreate
                    ?: permissions.addressbookCanCreate,
                addressbookCanDelete = event.permission.addressbookCanDelete
                    ?: permissions.addressbookCanDelete,
                memberscardAutosecretaryManage = event.permission.memberscardAutosecretaryManage
                    ?: permissions.memberscardAutosecretaryManage,
                paidServicesAccess = event.permission.paidServicesAccess
                    ?: permissions.paidServicesAccess,
                conferenceRoomsAccess = event.permission.conferenceRoomsAccess
                    ?: permissions.conferenceRoomsAccess,
                publicChannelCreate = event.permission.publicChannelCreate
                    ?: permissions.publicChannelCreate,
                publicChatCreate = event.permission.publicChatCreate
                    ?: permissions.publicChatCreate,
                publicChannelSearch = event.permission.publicChannelSearch
                    ?: permissions.publicChannelSearch,
                publicChatSearch = event.permission.publicChatSearch
                    ?: permissions.publicChatSearch,
                chatAccess = event.permission.chatAccess ?: permissions.chatAccess,
                vksChatAccess = event.permission.vksChatAccess ?: permissions.vksChatAccess,
                voiceMessagesSettingsAccess = event.permission.voiceMessagesSettingsAccess
                    ?: permissions.voiceMessagesSettingsAccess
            )
        // Runs only after profile.permissions holds the merged value.
        checkABSources()
    }

    private fun handleOfflineEventAvatarChanged(event: OfflineEvents.AvatarUpdated) {
        Log.p(TAG, "#offline event #avatar: $event")
        // Read before the update below, so oldVcard still holds the avatar URI from before this
        // event.
        val oldVcard = vcardStorage.vcard(event.account)
        vcardStorage.update(
            account = event.account,
            avatarUri = event.avatarId.toAvatarUri()
        )
        avatars.invalidateCached(
            account = event.account,
            oldAvatarUri = event.avatarId.toAvatarUri(),
            newAvatarUri = oldVcard.avatarUri
        )
    }

    private fun handleOfflineEventPersonalContactAvatarChanged(event: OfflineEvents.PersonalContactAvatarUpdated) {
        Log.p(TAG, "#offline event #avatar personal: $event")
        personalContactsStorage.getContact(event.contactId) { contact ->
            avatars.invalidateCached(
                account = event.contactId,
                oldAvatarUri = event.avatarId.toPersonalAvatarUri(),
                newAvatarUri = contact?.avatarUri ?: event.avatarId.toPersonalAvatarUri()
            )
        }
    }

    private fun handleEventUserDevicesChanged(event: Events.UserDevicesChanged) {
        Log.p(TAG, "#event #device: $event")
        // Events without a device are ignored. An action matching none of the three values below
        // is ignored too.
        if (event.device == null) return
        when {
            event.action == UserDeviceActions.REMOVE.value -> {
                userDeviceStorage.removeDevice(event.device.deviceId)
            }

            event.action == UserDeviceActions.ADD.value -> {
                userDeviceStorage.addDevice(event.device.toUserDevice())
            }

            event.action == UserDeviceActions.UPDATE.value -> {
                userDeviceStorage.setDevice(event.device.toUserDevice())
            }
        }
    }

    /**
     * A null account drops the event. With no flags given, the stored flags are kept, or 0 for a
     * new contact: stored 5 stays 5, an unknown account gets 0.
     */
    private fun handleRosterChange(from: String?, vcard: JsonVcard?, flags: Int?) {
        if (from == null) return
        Log.d(TAG, "#event #rosterChanged: $from, hasVcard: ${vcard != null}")
        val oldContact = rosterStorage.get(from)
        val oldFlags = oldContact?.flags ?: 0
        rosterStorage.addOrUpdate(
            RosterContact(
                account = from,
                flags = flags ?: oldFlags
            )
        )
        // The vcard is only written when the event carries one, and is converted without LMD
        // attributes.
        if (vcard != null) {
            vcardStorage.update(from, vcard.toVcard(from, withLmdAttrs = false))
        }
    }

    private fun handleEventRosterChanged(event: Events.RosterChanged) {
        handleRosterChange(event.from, event.vcard, event.flags)
    }

    private fun handleEventRosterContactRemoved(event: Events.RosterContactRemoved) {
        Log.d(TAG, "#event #rosterContactRemoved: ${event.account}")
        // The vcard is kept and marked DELETED with its avatar cleared, not removed. If none was
        // stored, nothing is written.
        event.account?.let {
            rosterStorage.remove(it)
            val oldVcard = vcardStorage.vcardOrNull(it)
            if (oldVcard != null) {
                vcardStorage.update(
                    it,
                    oldVcard.copy(
                        type = VcardType.DELETED,
                        avatarUri = ""
                    )
                )
            }
        }
    }

    private fun handleEventRosterFlagsChanged(event: Events.RosterFlagsChanged) {
        Log.d(TAG, "#event #rosterFlagsChanged: ${event.account} - ${event.flags}")
        rosterStorage.updateFlags(
            event.account,
            event.flags
        )
    }

    private fun handleEventPersonalSaved(event: Events.PersonalSaved) {
        Log.p(TAG, "#event #personalSaved: $event")
        val contact = event.contact.toPersonalContact()
        // localId is only passed on when the save came from this same device.
        val localId = if (event.fromDeviceId == profile.deviceId) {
            // данные созданы на этом устройстве, можем использовать есть желание.
            event.contact.localId
        } else {
            // данные приехали с другого устройства.
            // Мы не можем использовать localId.
            null
        }
        // The cached avatar is invalidated only for saves made on other devices.
        if (event.avatarUpdated && event.fromDeviceId != profile.deviceId) {
            personalContactsStorage.getContact(contact.account) { oldContact ->
                avatars.invalidateCached(
                    account = contact.account,
                    oldAvatarUri = contact.avatarUri,
                    newAvatarUri = oldContact?.avatarUri ?: contact.avatarUri
                )
            }
        }
        personalContactsStorage.insertOrUpdate(
            localId = localId,
            newContact = contact
        )
    }

    private fun handleEventPersonalRemoved(event: Events.PersonalRemoved) {
        Log.d(TAG, "#event #personalRemoved: ${event.contact.id},${event.contact.localId}")
        // The id and the localId are removed independently, and either may be null.
        val id = event.contact.id
        if (id != null) {
            personalContactsStorage.remove(id)
        }
        val localId = event.contact.localId
        if (localId != null) {
            personalContactsStorage.remove(localId)
        }
    }

    private fun handleEventPersonalListChanged(event: Events.PersonalListChanged) {
        Log.p(TAG, "#event #personalListChanged: $event")
        // The whole personal list is fetched again through execute, not patched from the event.
        performExecute(listOf(ActionsApi.Execute.Data.PERSONAL))
    }

    private fun handleEventPersonalListRemoved(event: Events.PersonalListRemoved) {
        Log.p(TAG, "#event #personalListRemoved: $event")
        // Every stored personal contact is dropped.
        personalContactsStorage.set(emptyList())
    }

    private fun handleEventRosterRoleChanged(event: Events.RosterRoleChanged) {
        Log.d(
            TAG,
            "#event #rosterRoleChanged: ${event.chatPermission}, ${event.updatedAccounts.size}"
        )
        if (event.updatedAccounts.isEmpty()) return
        // Lookups use a copy taken before any updateFlags call in this loop. Accounts not in the
        // roster are skipped.
        val map = rosterStorage.items().toMutableMap()
        event.updatedAccounts.forEach { account ->
            val contact = map[account]
            if (contact != null) {
                // the lowest flag bit mirrors the chat permission
                val flags = if (event.chatPermission)
                    // Only bit 0 changes, e.g. flags 6 with permission becomes 7, and 7 without
                    // permission becomes 6.
                    contact.flags.or(1)
                else
                    contact.flags.and(1.inv())
                rosterStorage.updateFlags(account, flags)
            }
        }
    }

    private fun handleConferenceRoomsUpdated(event: Events.ConferenceRoomsUpdated) {
        Log.p(TAG, "#event #conferenceRoomsUpdated: $event")
        // Rooms whose conversion returns null are left out instead of failing the whole list.
        roomsStorage.set(event.confrooms.mapNotNull { it.toConferenceRoom() })
    }

    private fun handleConferenceRoomUpdated(event: Events.ConferenceRoomUpdated) {
        // An invalid room is only logged, and storage stays unchanged.
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #conferenceRoomUpdated invalid data !: $event")
        } else {
            Log.p(TAG, "#event #conferenceRoomUpdated: $event")
            // Added and updated rooms both go through set, so both write the room the same way.
            roomsStorage.set(room)
        }
    }

    private fun handleConferenceRoomAdded(event: Events.ConferenceRoomAdded) {
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #conferenceRoomAdded invalid data !: $event")
        } else {
            Log.p(TAG, "#event #conferenceRoomAdded: $event")
            roomsStorage.set(room)
        }
    }

    private fun handleConferenceRoomDeleted(event: Events.ConferenceRoomDeleted) {
        Log.p(TAG, "#event #conferenceRoomDeleted: $event")
        roomsStorage.remove(event.account)
    }

    private fun handleConferenceRoomCallMembers(event: Events.ConferenceRoomCallMembers) {
        Log.p(TAG, "#event #handleConferenceRoomCallMembers: $event")
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #handleConferenceRoomCallMembers invalid data !: $event")
        } else {
            // The event's member list is used only when the room has none of its own. Members
            // already in the room take precedence.
            val roomCopy = if (room.members == null) {
                ConferenceRoom(
                    account = room.account,
                    name = room.name,
                    number = room.number,
                    roomSize = room.roomSize,
                    usageStrategy = room.usageStrategy,
                    authStrategy = room.authStrategy,
                    creatorAccount = room.creatorAccount,
                    members = event.members
                )
            } else {
                room
            }
            roomsStorage.set(roomCopy)
        }
    }

    companion object {
        /**
         * The full class name is used as the log tag.
         */
        private val TAG = MessengerImpl::class.java.name
    }
}
