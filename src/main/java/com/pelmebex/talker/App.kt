/*
 * Sets up the application when Android starts the app's main process and does nothing in any other
 * process. onCreate stores the application context for static access, starts configuration and
 * analytics, and checks free storage: it cleans up once, and if space is still short it switches
 * to read-only mode instead of enabling logging. It then constructs InjektModule, which builds
 * every storage and service in dependency order and registers each under one or more interface
 * types for later lookup through Injekt. The module also installs a cleanup hook that erases every
 * component, and an auth listener that runs that cleanup and opens the login screen when the
 * profile is deauthorized.
 */
package com.pelmebex.talker

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.os.Build
import android.os.Process
import android.os.strictmode.UntaggedSocketViolation
import android.os.strictmode.Violation
import androidx.multidex.MultiDexApplication
import com.github.mikephil.charting.utils.Utils
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.main.details.call.VideoCallManager
import com.pelmebex.talker.main.master.contacts.ContactListAdapter
import com.pelmebex.talker.main.master.contacts.device.AccountManager
import ellevio.Const
import ellevio.Konfiguration
import ellevio.api.AuthStorageImpl
import ellevio.api.AvatarsImpl
import ellevio.api.BasicProfile
import ellevio.api.ConnectivityMonitor19Impl
import ellevio.api.ConnectivityMonitor26Impl
import ellevio.api.MessengerImpl
import ellevio.api.SipConnectivityMonitorImpl
import ellevio.api.StatisticsImpl
import ellevio.api.VcardAvatarsListener
import ellevio.api.history.ServerHistoryManager
import ellevio.api.tickets.SupportTickets
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.audio2.AudioMediator
import ellevio.audio2.AudioMediatorImpl
import ellevio.classes.ApplicationLifecycle
import ellevio.classes.ApplicationLifecycleWatcher
import ellevio.classes.CachedFileRepository
import ellevio.classes.CachedFileRepositoryImpl
import ellevio.classes.ConnectionQuality
import ellevio.classes.ConnectionQualityImpl
import ellevio.classes.Foreground
import ellevio.classes.ForegroundWatcher
import ellevio.classes.LinkInfoImpl
import ellevio.config.BuildType
import ellevio.db.ActiveCallStorageImpl
import ellevio.db.AggregatedBookImpl
import ellevio.db.CallsTechInfoImpl
import ellevio.db.ChatStorageImpl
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
import ellevio.log.LogCatLogger
import ellevio.log.VkSdkLog
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.mango.AddressBook.MangoAddressBookImpl
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.mango.AutoAttendant.AutoAttendantImpl
import ellevio.mango.Auth.AuthApi
import ellevio.mango.Auth.MangoAuthorizer
import ellevio.mango.Calls.CallsApi
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.Threads.Threads
import ellevio.mango.Threads.ThreadsApi
import ellevio.mango.tickets.SupportTicketsImpl
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.ChatVideoSessionsImpl
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VideoCallsImpl
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AppDataController
import ellevio.messenger.AuthStorage
import ellevio.messenger.Avatars
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.EndpointCallbacks
import ellevio.messenger.FileTransferService
import ellevio.messenger.HistoryStorage
import ellevio.messenger.LinkInfo
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.MessageSearch
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.PinnedHistory
import ellevio.messenger.PinnedStorage
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerCallsHistory
import ellevio.messenger.ServerHistory
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionHistory
import ellevio.messenger.SessionState
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.Statistics
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.notifications.NotificationCenterImpl
import ellevio.notifications.notificationCenter
import ellevio.push.PushTokenInfo
import ellevio.sentry.SentryHub
import ellevio.sentry.actions.SentryStartSession
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.Paths
import ellevio.singletons.SipLog
import ellevio.ui.dialogs.SendReportActivity
import ellevio.video.TrueconfWrapperImpl
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getNameTag
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.takeIfNotEmpty
import ellevio.config
import ellevio.settings
import ellevio.serverApi
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.InjektMain
import uy.kohesive.injekt.api.InjektRegistrar
import uy.kohesive.injekt.api.addSingleton
import uy.kohesive.injekt.api.get

open class App: MultiDexApplication() {

    companion object {
        /**
         * Assigned once in onCreate, and only in the main process. Secondary processes leave it
         * null.
         */
        @Volatile
        private var _instance: Context? = null

        /**
         * Returns the stored context without locking when it is set. Otherwise it forces a
         * non-null read, so using it before onCreate assigns the field, or in a non-main process,
         * throws NullPointerException. Callers that can run that early should check isInitialized
         * first.
         */
        val instance: Context
            get() {
                return _instance ?: synchronized(this) {
                    _instance!!
                }
            }

        /**
         * Lets code that may run before onCreate, or in a secondary process, check first instead
         * of risking the exception from instance.
         */
        fun isInitialized(): Boolean {
            return _instance != null
        }

        /**
         * Shortcut through instance, so it has the same precondition: the main-process onCreate
         * must already have run.
         */
        val resources: Resources
            get() {
                return instance.resources
            }

        /**
         * Set to true only when free space is still under the 2 MiB threshold after cleanup.
         * Nothing in this class sets it back to false.
         */
        private var readOnlyValue = false
        val readOnly
            get() = readOnlyValue
    }

    /**
     * Holds the module whose construction registers all singletons. It is assigned only on the
     * main-process path of onCreate.
     */
    private lateinit var injekt: InjektModule

    override fun onCreate() {
        super.onCreate()

        // Any process whose name contains a colon, or whose name cannot be found before API 28,
        // skips every step below. Code running there sees isInitialized() return false.
        if (!isMainProcess()) {
            return
        }

        // The ui_ready profiler is started here but not stopped in this method, so it measures
        // past the end of onCreate.
        startProfiler("App.ui_ready")
        startProfiler("App.onCreate")

        // The context must be stored before the next calls, because they receive it through the
        // instance getter. That getter throws while the field is still null.
        synchronized(this) {
            _instance = this
        }

        startProfiler("initInstance")
        Konfiguration.initInstance(instance)
        Clock.setAppContext(instance)
        stopProfiler("initInstance")

        startProfiler("Metrica")
        // Analytics start only for release-like builds, where the FLAG_DEBUGGABLE bit in
        // applicationInfo.flags is clear.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
            Metrica.start(this)
        }
        stopProfiler("Metrica")

        // at least N bytes needed to start app
        var availableBytes = Paths.availableSpace
        // The threshold is 2 * 1024 * 1024 = 2,097,152 bytes. Below it, log files and the cache
        // are cleaned and free space is measured again. For example, 1.5 MiB free plus 1 MiB
        // reclaimed gives 2.5 MiB, which passes the second check.
        if (availableBytes < 2 * 1024 * 1024L) {
            Log.e(
                "#app",
                "At least ${formatFileSizeFloat(2 * 1024 * 1024L)} needed to start app.\n"
                        + "internal.availableBytes: $availableBytes bytes (${formatFileSizeFloat(availableBytes)}), "
                        + "cleaning up"
            )

            BaseLogger.cleanupFiles(null)
            AppDataController.cleanupCache()

            availableBytes = Paths.availableSpace
        }
        // Still below the threshold after cleanup, so the app runs read-only and the four loggers
        // below are left in their previous mode. The dependency graph is still built afterwards.
        if (availableBytes < 2 * 1024 * 1024L) {
            Log.e(
                "#app",
                "At least ${formatFileSizeFloat(2 * 1024 * 1024L)} needed to start app.\n"
                        + "internal.availableBytes: $availableBytes bytes (${formatFileSizeFloat(availableBytes)})"
            )
            readOnlyValue = true
        } else {
            // Logger modes change only when there is enough space. For Log, SipLog and VkSdkLog
            // the second argument follows the logcat dev-feature flag; for BriefLog it is fixed to
            // false.
            BriefLog.changeMode(true, false)
            Log.changeMode(true, BuildType.devFeatures.logs.logcat)
            SipLog.changeMode(true, BuildType.devFeatures.logs.logcat)
            VkSdkLog.changeMode(true,
                BuildType.devFeatures.logs.logcat)
        }

        Log.d("#app", "default User-Agent: " + Const.USER_AGENT)

        // Constructing the module is what runs registerInjectables and fills Injekt. This happens
        // in both normal and read-only mode.
        injekt = InjektModule()
        stopProfiler("App.onCreate")
    }

    /**
     * Drops UntaggedSocketViolation and reports every other VM-policy violation through Log.wtf.
     */
    @Suppress("unused")
    private fun strictModeVmViolation(violation: Violation) {
        if (violation is UntaggedSocketViolation) {
            // ignore
        } else {
            Log.wtf("StrictMode.VM", violation)
        }
    }

    /**
     * Reports every thread-policy violation through Log.wtf, with no filtering.
     */
    @Suppress("unused")
    private fun strictModeThreadViolation(violation: Violation) {
        Log.wtf("StrictMode.T", violation)
    }

    /**
     * An inner class, so the registrations can use this@App as the context. The order below
     * matters: each object is constructed after the objects it takes as arguments. Each `as
     * Interface` cast sets the type under which addSingleton registers the object, so a lookup by
     * that interface returns this same instance.
     */
    inner class InjektModule : InjektMain() {
        override fun InjektRegistrar.registerInjectables() {
            startProfiler("App.injekt")

            // touch the hub so it is initialized first
            SentryHub.INSTANCE

            startProfiler("App.injekt AuthStorage")
            val authStorage = AuthStorageImpl(this@App)
            // Registered under AuthStorage rather than AuthStorageImpl. Consumers must ask Injekt
            // for the interface type.
            addSingleton(authStorage as AuthStorage)
            stopProfiler("App.injekt AuthStorage")

            // Statistics takes the auth storage, so auth storage is built first.
            val statsImpl = StatisticsImpl(this@App, authStorage)
            addSingleton(statsImpl as Statistics)

            startProfiler("App.injekt VcardStorage")
            val vcardStorage = VcardStorageImpl(this@App)
            addSingleton(vcardStorage as VcardStorage)
            stopProfiler("App.injekt VcardStorage")

            startProfiler("App.injekt ConnectivityMonitor")
            // API 26 (O) and above use ConnectivityMonitor26Impl; older releases use
            // ConnectivityMonitor19Impl. Both are registered under ConnectivityMonitor.
            val connectivityMonitor: ConnectivityMonitor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ConnectivityMonitor26Impl(this@App)
            } else {
                ConnectivityMonitor19Impl(this@App)
            }
            addSingleton(connectivityMonitor)

            val foregroundWatcher = ForegroundWatcher.init(this@App)
            addSingleton(foregroundWatcher as Foreground)

            // The lifecycle watcher is registered without keeping a local reference. Nothing later
            // in this module uses it directly.
            addSingleton(ApplicationLifecycleWatcher(this@App) as ApplicationLifecycle)
            stopProfiler("App.injekt ConnectivityMonitor")

            startProfiler("App.injekt StatusStorage")
            val statusStorage = StatusStorageImpl(this@App)
            addSingleton(statusStorage as StatusStorage)
            stopProfiler("App.injekt StatusStorage")

            startProfiler("App.injekt BasicProfile")
            val basicProfile = BasicProfile(this@App)
            addSingleton(basicProfile as Profile)
            // The same BasicProfile instance serves as both Profile and SessionState. It is also
            // passed twice to MessengerImpl, once as the profile and once as the session.
            addSingleton(basicProfile as SessionState)
            // The login screen's MangoAuthorizer.
            addSingleton(AuthApi(basicProfile) as MangoAuthorizer)
            // The device id is copied into the crash reporter right after the profile exists. The
            // "#user" log line and the deauth handler use the same id.
            SentryHub.deviceId = basicProfile.deviceId
            stopProfiler("App.injekt BasicProfile")

            // Falls back to 0 when the product id is empty, giving a line such as "#user:
            // 0/<abonent>/<device>". This matches the "0/0/<device>" form written on
            // deauthorization.
            val xlogProduct = myProductId.takeIfNotEmpty() ?: 0
            val xlogAbonentId = myAccountAbonentId
            val xlogDeviceId = basicProfile.deviceId
            BriefLog.i("#app", "#user: $xlogProduct/$xlogAbonentId/$xlogDeviceId")
            LogCatLogger.enableLogcat = BuildType.devFeatures.logs.logcat

            // The startup-speed measurement is started only when the app opens with a user already
            // authorized.
            if (authStorage.isAuthorized) {
                statsImpl.startOpenSpeed()
            }

            val linkInfo = LinkInfoImpl(connectivityMonitor)
            addSingleton(linkInfo as LinkInfo)

            startProfiler("App.injekt HistoryStorage")
            // One history object fills two roles, HistoryStorage and LocalHistoryStorage.
            // ChatStorageImpl and WebchatStorageImpl below each receive it twice, in two argument
            // slots.
            val historyStorage = HistoryStorageImpl(this@App, vcardStorage)
            addSingleton(historyStorage as HistoryStorage)
            addSingleton(historyStorage as LocalHistoryStorage)
            stopProfiler("App.injekt HistoryStorage")

            startProfiler("App.injekt PinnedStorage")
            val pinnedStorage = PinnedStorageImpl(this@App, basicProfile, historyStorage)
            addSingleton(pinnedStorage as PinnedStorage)
            stopProfiler("App.injekt PinnedStorage")

            startProfiler("App.injekt ChatStorage")
            val chatStorage = ChatStorageImpl(this@App, vcardStorage, historyStorage, historyStorage)
            addSingleton(chatStorage as ChatStorage)
            stopProfiler("App.injekt ChatStorage")

            startProfiler("App.injekt UserDeviceStorage")
            val userDeviceStorage = UserDeviceStorageImpl(this@App)
            addSingleton(userDeviceStorage as UserDeviceStorage)
            stopProfiler("App.injekt UserDeviceStorage")

            startProfiler("App.injekt RosterStorage")
            val rosterStorage = RosterStorageImpl(this@App)
            addSingleton(rosterStorage as RosterStorage)
            stopProfiler("App.injekt RosterStorage")

            startProfiler("App.injekt PersonalContactsStorage")
            val pcStorage = PersonalContactsStorageImpl(this@App, vcardStorage)
            addSingleton(pcStorage as PersonalContactsStorage)
            stopProfiler("App.injekt PersonalContactsStorage")

            startProfiler("App.injekt DeviceContactsStorage")
            val deviceContactsStorage = DeviceContactsStorageImpl(this@App)
            addSingleton(deviceContactsStorage as DeviceContactsStorage)
            stopProfiler("App.injekt DeviceContactsStorage")

            startProfiler("App.injekt ConferenceRoomStorage")
            val conferenceRoomStorage = ConferenceRoomStorageImpl(this@App)
            addSingleton(conferenceRoomStorage as ConferenceRoomStorage)
            stopProfiler("App.injekt ConferenceRoomStorage")

            startProfiler("App.injekt Threads")
            val threads = ThreadsApi(
                this@App,
                authStorage,
                chatStorage,
                vcardStorage,
                rosterStorage
            )
            addSingleton(threads as Threads)
            stopProfiler("App.injekt Threads")

            startProfiler("App.injekt WebchatStorage")
            val webchatStorage = WebchatStorageImpl(this@App, vcardStorage, historyStorage, historyStorage)
            addSingleton(webchatStorage as WebchatStorage)
            stopProfiler("App.injekt WebchatStorage")

            val supportTickets = SupportTicketsImpl(this@App, authStorage, basicProfile)

            addSingleton(supportTickets as SupportTickets)

            startProfiler("App.injekt Avatars")
            val avatars = AvatarsImpl(this@App, authStorage, connectivityMonitor)
            addSingleton(avatars as Avatars)
            // This listener passes vcard changes on to avatars, so avatars must exist before the
            // listener is added.
            vcardStorage.addListener(VcardAvatarsListener(avatars))
            stopProfiler("App.injekt Avatars")

            startProfiler("App.injekt MangoAddressBook")
            val mangoAddressBook: MangoAddressBook = MangoAddressBookImpl(
                basicProfile,
                authStorage
            )
            addSingleton(mangoAddressBook)
            stopProfiler("App.injekt MangoAddressBook")

            startProfiler("App.injekt MangoCalls")
            val mangoCalls: MangoCalls = CallsApi(
                this@App,
                authStorage
            )
            addSingleton(mangoCalls)
            stopProfiler("App.injekt MangoCalls")

            val sipConnectionQuality = SipConnectivityMonitorImpl()

            addSingleton(sipConnectionQuality as SipConnectivityMonitor)

            val callsTechInfo = CallsTechInfoImpl(this@App)

            addSingleton(callsTechInfo as CallsTechInfo)

            // Initializes the chart library's Utils with the app resources before the
            // connection-quality component is created.
            Utils.init(this@App.resources)
            val connectionQuality = ConnectionQualityImpl(callsTechInfo)
            addSingleton(connectionQuality as ConnectionQuality)

            startProfiler("App.injekt FileTransferService")
            val fileTransferService = FileTransferServiceImpl(this@App, historyStorage, authStorage, connectivityMonitor)
            addSingleton(fileTransferService as FileTransferService)
            stopProfiler("App.injekt FileTransferService")

            // AccountManager is not registered in Injekt. It is reachable only through
            // MessengerImpl and the cleanup hook.
            startProfiler("App.injekt AccountManager")
            val accountManager = AccountManager(
                this@App,
                rosterStorage,
                deviceContactsStorage,
                vcardStorage
            )
            // A device account is registered only when the stored account is non-null and
            // non-empty. A fresh or logged-out install skips this step.
            authStorage.myAccount?.takeIf { it.isNotEmpty() }?.let {
                accountManager.registerDeviceAccount(it)
            }
            stopProfiler("App.injekt AccountManager")

            startProfiler("App.injekt ServerHistoryManager")
            // The manager itself is not registered. Its five facets are registered separately,
            // each under its own interface, while the manager goes to MessengerImpl and is erased
            // in cleanup.
            val serverHistoryManager = ServerHistoryManager(this@App, authStorage, basicProfile)
            addSingleton(serverHistoryManager.sessionHistory as SessionHistory)
            addSingleton(serverHistoryManager.searchHistory as MessageSearch)
            addSingleton(serverHistoryManager.serverHistory as ServerHistory)
            addSingleton(serverHistoryManager.pinnedHistory as PinnedHistory)
            addSingleton(serverHistoryManager.serverCallsHistory as ServerCallsHistory)
            stopProfiler("App.injekt ServerHistoryManager")

            // One repository fills four CallsRepository roles and is passed three times to
            // MessengerImpl. It is built from the server calls history, so it must follow
            // ServerHistoryManager.
            val callsHistory = MediatorRepositoryImpl(this@App, serverHistoryManager.serverCallsHistory)
            startProfiler("App.injekt CallsHistory2")
            addSingleton(callsHistory as CallsRepository.SyncHandler)
            addSingleton(callsHistory as CallsRepository.SessionHandler)
            addSingleton(callsHistory as CallsRepository.MediatorRepository)
            addSingleton(callsHistory as CallsRepository.MissedRepository)
            stopProfiler("App.injekt CallsHistory2")

            val autoAttendant = AutoAttendantImpl(this@App, authStorage)
            addSingleton(autoAttendant as AutoAttendant)

            startProfiler("App.injekt Messenger")
            // Arguments are positional, and several objects appear more than once in different
            // roles. Reordering them could hand an object to the wrong slot without any compile
            // error when the types overlap.
            val messenger = MessengerImpl(
                connectivityMonitor,
                basicProfile, // profile
                authStorage, // auth storage
                basicProfile, // session
                foregroundWatcher, // foreground watcher
                statusStorage, // status storage
                vcardStorage, // vcard storage
                avatars, // avatars
                userDeviceStorage,
                rosterStorage, // roster storage
                pcStorage, // personal contacts storage
                conferenceRoomStorage, // conference room storage
                linkInfo, // link info
                statsImpl, // statistics
                chatStorage, // chat storage
                webchatStorage, // webchat storage
                historyStorage, // online history
                supportTickets, // support tickets
                callsHistory,
                callsHistory,
                callsHistory,
                serverHistoryManager,
                pinnedStorage, // pinned storage
                mangoCalls,
                mangoAddressBook, // address book
                fileTransferService as FileTransferService,
                accountManager
            )
            // Besides the callbacks object, the messenger is registered under eight interfaces. A
            // lookup of any of them returns the same instance.
            addSingleton(messenger.callbacks as EndpointCallbacks)
            addSingleton(messenger as OnlineHistoryController)
            addSingleton(messenger as Session)
            addSingleton(messenger as UserProfile)
            addSingleton(messenger as Calling)
            addSingleton(messenger as Chatting)
            addSingleton(messenger as ChatFolders)
            addSingleton(messenger as WebChatting)
            addSingleton(messenger as ServerSettings)
            stopProfiler("App.injekt Messenger")

            startProfiler("App.injekt AggregatedBook")
            // Needs messenger.addressBookNumberResolver, so this must come after MessengerImpl.
            val aggregatedBook = AggregatedBookImpl(
                rosterStorage,
                vcardStorage,
                pcStorage,
                deviceContactsStorage,
                conferenceRoomStorage,
                messenger.addressBookNumberResolver
            )
            addSingleton(aggregatedBook as AggregatedBook)
            stopProfiler("App.injekt AggregatedBook")

            startProfiler("App.injekt ActiveCallStorage")
            // Starts a dependency chain: ActiveCallStorage needs AggregatedBook and
            // ConnectionQuality, AudioMediator needs ActiveCallStorage, and VideoCallsImpl needs
            // AudioMediator.
            val activeCallStorage = ActiveCallStorageImpl(basicProfile, aggregatedBook, connectionQuality)
            addSingleton(activeCallStorage as ActiveCallStorage)
            stopProfiler("App.injekt ActiveCallStorage")

            startProfiler("App.injekt AudioMediator")
            val audioMediator = AudioMediatorImpl(this@App, activeCallStorage)
            addSingleton(audioMediator as AudioMediator)
            stopProfiler("App.injekt AudioMediator")

            startProfiler("App.injekt ChatVideoSessions")
            val chatVideoSessions = ChatVideoSessionsImpl(this@App)
            addSingleton(chatVideoSessions as ChatVideoSessions)
            stopProfiler("App.injekt ChatVideoSessions")

            startProfiler("App.injekt VideoCalls")
            val videoCalls = VideoCallsImpl(this@App, authStorage, vcardStorage, audioMediator)
            addSingleton(videoCalls as VideoCalls)
            stopProfiler("App.injekt VideoCalls")

            startProfiler("App.injekt VideoCallManager")
            // Registered without a cast, so it is looked up by its own class, VideoCallManager.
            val videoCallManager = VideoCallManager(this@App, authStorage, TrueconfWrapperImpl(this@App, TrueconfLogAdapter()), vcardStorage)
            addSingleton(videoCallManager)
            stopProfiler("App.injekt VideoCallManager")

            startProfiler("App.injekt NotificationCenter")
            // Stored in the notificationCenter property rather than in Injekt. It reads instance,
            // which onCreate assigned before building this module.
            notificationCenter = NotificationCenterImpl(
                instance,
                basicProfile,
                foregroundWatcher,
                avatars,
                aggregatedBook,
                conferenceRoomStorage
            )
            stopProfiler("App.injekt NotificationCenter")

            // HistoryStorage was built before these components, so its back-references are filled
            // in now by reading them from Injekt. Each get works only because the matching
            // singleton was registered above. Moving these lines earlier would make the lookups
            // fail.
            historyStorage.serverHistory = Injekt.get<ServerHistory>()
            historyStorage.chatStorage = Injekt.get<ChatStorage>()
            historyStorage.webchatStorage = Injekt.get<WebchatStorage>()

            val cachedFileRepository = CachedFileRepositoryImpl(this@App)

            addSingleton(cachedFileRepository as CachedFileRepository)

            // Sends the current product, account and settings as the analytics profile. The deauth
            // listener clears it with resetProfile.
            Metrica.newProfile(
                basicProfile.productId,
                myAccount,
                myAccountAbonentId,
                settings.appSettings.toMetricaProfileSettings(config.serverToggles.sipShowTCP)
            )

            // isLogged is the string "true" or "false", taken from whether auth storage was
            // authorized at startup.
            Metrica.reportEvent(Metrica.Events.START_APP, "isLogged", authStorage.isAuthorized.toString())

            // Logs are flushed first. After that, every step is wrapped in its own try/catch, so
            // one failing erase is logged and the rest still run. The exceptions are
            // messenger.eraseAll, PushTokenInfo and config: they are not wrapped, so an exception
            // there propagates and skips every step after it.
            AppDataController.setOnCleanup {
                BaseLogger.flushAll()

                messenger.eraseAll()

                try {
                    basicProfile.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    accountManager.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    settings.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    chatStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    webchatStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    conferenceRoomStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    deviceContactsStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    rosterStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    pcStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    mangoCalls.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    mangoAddressBook.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    vcardStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    avatars.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    statusStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    userDeviceStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    historyStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    pinnedStorage.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    linkInfo.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    callsTechInfo.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    callsHistory.cleanUp()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    serverHistoryManager.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    fileTransferService.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    aggregatedBook.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    cachedFileRepository.clear()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    autoAttendant.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    supportTickets.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    videoCalls.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    chatVideoSessions.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    audioMediator.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                try {
                    statsImpl.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }

                // A new PushTokenInfo is created only to erase the stored token; no instance is
                // kept in the graph.
                PushTokenInfo(instance).eraseAll()

                config.eraseAll()

                try {
                    notificationCenter.eraseAll(instance)
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }
                try {
                    // These clears act through the classes ContactListAdapter and
                    // SendReportActivity, not through instances registered in Injekt.
                    ContactListAdapter.eraseAll()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }
                try {
                    SendReportActivity.eraseAll(instance)
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }
            }

            // Runs when the profile is deauthorized. It marks the active Sentry session as not
            // authorized, resets the crash-reporter identity to zeros and empty strings, and
            // resets analytics. It then runs the app-wide cleanup and opens the login screen.
            authStorage.addListener(object : AuthStorage.Listener {
                override fun onProfileDeauthorized(byUser: Boolean, myAccount: String?) {
                    BriefLog.w("#app", "#onProfileDeauthorized")

                    val session = SentryStartSession.active()
                    session?.nonAuthorized(byUser)

                    SentryHub.setEnvironment(0, "", "", serverApi.NAME)
                    BriefLog.i("#app", "#user: 0/0/${basicProfile.deviceId}")

                    Metrica.resetProfile()

                    // Cleanup runs before LoginActivity.start, so the erase has already been
                    // triggered by the time the login screen is launched.
                    AppDataController.cleanup()

                    LoginActivity.start(instance)

                    // save logs
                    BaseLogger.flushAll()
                }
            })
            stopProfiler("App.injekt")
        }
    }

    /**
     * Below API 28 (P), the process name comes from finding this pid among ActivityManager's
     * running processes; on P and later it comes from Application.getProcessName.
     */
    private fun isMainProcess(): Boolean {
        val processName = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val pid = Process.myPid()
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val runningApps = activityManager?.runningAppProcesses
            // A missing ActivityManager, a null or empty process list, or no entry for this pid
            // all count as a non-main process. In each case onCreate skips all setup.
            if (runningApps.isNullOrEmpty()) {
                return false
            }
            val processInfo = runningApps.firstOrNull { it.pid == pid }
                ?: return false
            processInfo.processName
        } else {
            getProcessName()
        }
        // A name such as "com.pelmebex.talker:push" marks a secondary process. The main process name
        // has no colon.
        return !processName.contains(':')
    }
}
