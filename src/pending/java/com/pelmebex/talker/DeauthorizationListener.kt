/*
 * Clears all per-account state when the auth storage reports that the profile was deauthorized,
 * then sends the user to the login screen. Every store and service arrives through the
 * constructor. A single callback tells the messenger first, resets metrics, and then erases
 * profile, settings, chat, contact, call, history, media and statistics data in a fixed order.
 * Most erase steps run through a wrapper that logs and swallows any throwable, so one failing
 * store does not stop the others from being cleared.
 */
package com.pelmebex.talker

import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.main.details.call.VideoCallManager
import com.pelmebex.talker.main.master.contacts.ContactListAdapter
import com.pelmebex.talker.main.master.contacts.device.AccountManager
import ellevio.api.AvatarsImpl
import ellevio.api.BasicProfile
import ellevio.api.MessengerImpl
import ellevio.api.StatisticsImpl
import ellevio.api.history.ServerHistoryManager
import ellevio.audio2.AudioMediatorImpl
import ellevio.classes.CachedFileRepositoryImpl
import ellevio.classes.LinkInfoImpl
import ellevio.config
import ellevio.db.AggregatedBookImpl
import ellevio.db.CallsTechInfoImpl
import ellevio.db.ChatStorageImpl
import ellevio.db.CompanyInfoStorageImpl
import ellevio.db.ConferenceRoomStorageImpl
import ellevio.db.DeviceContactsStorageImpl
import ellevio.db.FileTransferServiceImpl
import ellevio.db.HistoryStorageImpl
import ellevio.db.PersonalContactsStorageImpl
import ellevio.db.PinnedStorageImpl
import ellevio.db.RosterStorageImpl
import ellevio.db.StatusStorageImpl
import ellevio.db.UserDeviceStorageImpl
import ellevio.db.VcardStorageImpl
import ellevio.db.WebchatStorageImpl
import ellevio.db2.calls.MediatorRepositoryImpl
import ellevio.log.BaseLogger
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.mango.AutoAttendant.AutoAttendantImpl
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.vkcalls.VideoCallsImpl
import ellevio.messenger.AppDataController
import ellevio.messenger.AuthStorage
import ellevio.notifications.notificationCenter
import ellevio.push.PushTokenInfo
import ellevio.settings
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.SendReportActivity
import ellevio.utils.getNameTag
import ellevio.video.TrueconfWrapperImpl

internal class DeauthorizationListener(
    private val messenger: MessengerImpl,
    private val profile: BasicProfile,
    private val accountManager: AccountManager,
    private val chatsStorage: ChatStorageImpl,
    private val webchatsStorage: WebchatStorageImpl,
    private val roomsStorage: ConferenceRoomStorageImpl,
    private val deviceContactsStorage: DeviceContactsStorageImpl,
    private val rosterStorage: RosterStorageImpl,
    private val personalContactsStorage: PersonalContactsStorageImpl,
    private val mangoCalls: MangoCalls,
    private val mangoAddressBook: MangoAddressBook,
    private val vcardStorage: VcardStorageImpl,
    private val avatars: AvatarsImpl,
    private val statuses: StatusStorageImpl,
    private val userDevicesStorage: UserDeviceStorageImpl,
    private val historyStorage: HistoryStorageImpl,
    private val pinnedStorage: PinnedStorageImpl,
    private val linkInfo: LinkInfoImpl,
    private val callsTechInfo: CallsTechInfoImpl,
    private val callsMediator: MediatorRepositoryImpl,
    private val serverHistoryManager: ServerHistoryManager,
    private val videoCallManager: VideoCallManager,
    private val fileTransferService: FileTransferServiceImpl,
    private val companyInfoStorage: CompanyInfoStorageImpl,
    private val aggregatedBook: AggregatedBookImpl,
    private val cachedFileRepository: CachedFileRepositoryImpl,
    private val autoAttendant: AutoAttendantImpl,
    private val trueconfWrapper: TrueconfWrapperImpl,
    private val videoCalls: VideoCallsImpl,
    private val audioMediator: AudioMediatorImpl,
    private val statistics: StatisticsImpl,
    private val app: App
) : AuthStorage.Listener {

    // Runs one cleanup step; a failure is logged and does not stop the remaining steps
    private inline fun wrapCatching(block: () -> Unit) {
        // Catches Throwable rather than only Exception, so even an Error raised by one step is
        // logged under this class's tag and the next step still runs.
        try {
            block()
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
    }

    // byUser and myAccount are only passed on to the messenger. Every other step runs the same way
    // whether or not the user chose to log out.
    override fun onProfileDeauthorized(byUser: Boolean, myAccount: String?) {
        BriefLog.w("#app", "#onProfileDeauthorized")

        // The messenger is told before any store is erased. This call is outside the wrapper, so
        // an exception from it propagates and skips every later step.
        messenger.onProfileDeauthorized(byUser, myAccount)
        Metrica.resetProfile()

        // Account identity and settings are wiped first. The groups below then clear conversations
        // and contacts, per-contact metadata and call records, server history and files, and
        // finally the call and audio services.
        wrapCatching(profile::eraseAll)
        wrapCatching(accountManager::eraseAll)
        wrapCatching { settings.eraseAll() }

        wrapCatching(chatsStorage::eraseAll)
        wrapCatching(webchatsStorage::eraseAll)
        wrapCatching(roomsStorage::eraseAll)
        wrapCatching(deviceContactsStorage::eraseAll)
        wrapCatching(rosterStorage::eraseAll)
        wrapCatching(personalContactsStorage::eraseAll)
        wrapCatching(mangoCalls::eraseAll)
        wrapCatching(mangoAddressBook::eraseAll)

        wrapCatching(vcardStorage::eraseAll)
        wrapCatching(avatars::eraseAll)
        wrapCatching(statuses::eraseAll)
        wrapCatching(userDevicesStorage::eraseAll)
        wrapCatching(historyStorage::eraseAll)
        wrapCatching(pinnedStorage::eraseAll)
        wrapCatching(linkInfo::eraseAll)
        wrapCatching(callsTechInfo::eraseAll)
        wrapCatching(callsMediator::cleanUp)

        wrapCatching(serverHistoryManager::eraseAll)
        wrapCatching(videoCallManager::eraseAll)
        wrapCatching(fileTransferService::eraseAll)
        wrapCatching(companyInfoStorage::eraseAll)
        wrapCatching(aggregatedBook::eraseAll)
        wrapCatching(cachedFileRepository::clear)

        wrapCatching(autoAttendant::eraseAll)
        // The video conferencing wrapper is stopped rather than erased, alongside the other call
        // services in this group.
        wrapCatching(trueconfWrapper::stop)
        wrapCatching(videoCalls::eraseAll)
        wrapCatching(audioMediator::eraseAll)

        wrapCatching(statistics::eraseAll)

        // This step and config.eraseAll below are not wrapped. A throw from either one ends the
        // method before the login screen is started.
        PushTokenInfo(App.instance).eraseAll()

        config.eraseAll()
        // These caches are reached through App.instance or static members rather than through
        // constructor dependencies.
        wrapCatching { notificationCenter.eraseAll(App.instance) }
        wrapCatching { ContactListAdapter.eraseAll() }
        wrapCatching { SendReportActivity.eraseAll(App.instance) }
        wrapCatching(AppDataController::cleanupCache)

        // The login screen opens only after every erase step above has either run or failed.
        LoginActivity.start(App.instance)
        // Logger flushing comes last, after any step failures have already been logged.
        BaseLogger.flushAll()
    }
}
