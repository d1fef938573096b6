/*
 * Runs the SIP engine inside a foreground service and turns its events and the app's commands into
 * updates of the shared call storage. Companion functions either send an intent or post a block
 * straight to the running instance. An intent is queued by onStartCommand for handleCommand on the
 * service thread, after SIP has started. Engine callbacks arrive with the same handler, so all
 * call-manager work stays on one thread. The companion's instance and commandHandler exist only
 * between onCreate and onDestroy. Pushed calls are checked over HTTP once, then once more after a
 * timeout, and SIP registration falls back through port stages.
 */
package com.pelmebex.talker

import com.pelmebex.sip.ICall.DialMode

import ellevio.messenger.AppSettings.SipSettings
import ellevio.messenger.AppSettings.SipSettings.JitterBufferMode

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.pelmebex.sip.CallManagerFactory
import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICallManager
import com.pelmebex.sip.ILogger
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.VideoCall
import com.pelmebex.talker.main.details.call.VideoCallManager
import com.pelmebex.talker.sip.CallServiceNotifications
import ellevio.Const
import ellevio.api.OneShotApi
import ellevio.audio2.AudioMediator
import ellevio.classes.ConnectionQuality
import ellevio.classes.Foreground
import ellevio.classes.ForegroundService
import ellevio.config
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AppSettings
import ellevio.messenger.AuthStorage
import ellevio.messenger.Call
import ellevio.messenger.CallStatus
import ellevio.messenger.Calling
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.Statistics
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.sentry.actions.SentryVoiceCall
import ellevio.serverApi
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.SipLog
import uy.kohesive.injekt.Injekt

/**
 * Adaptive mode is passed on as -1; otherwise the value is the fixed size in milliseconds, e.g.
 * 60. sipSettings hands it to the engine as jitterBufferSize.
 */
val SipSettings.jitterBuffer: Int get() =
    if (jitterBufferMode == JitterBufferMode.ADAPTIVE) -1 else jitterBufferSizeMilliseconds

/**
 * The when has no else branch, so a new settings dial mode stops compilation until it is mapped
 * here.
 */
val SipSettings.dialMode: DialMode get() = when (dtmfMode) {
  SipSettings.DialMode.RFC2833 -> DialMode.RFC2833
  SipSettings.DialMode.INBAND -> DialMode.INBAND
}

/**
 * The call service: starts the SIP call manager with the account from the settings, places and
 * receives calls and hands their state on to ActiveCallStorage, which the screens watch. Every
 * command runs on the service's own thread (commandHandler).
 */
class CallService : ForegroundService(), ICallManager.EventHandler, ILogger {

    /**
     * Each value is the intent action string. byValue gives null for a missing or unknown action,
     * and handleCommand treats that like a plain start.
     */
    enum class Actions(val value: String) {
        ACTION_START("CallService.START"),
        ACTION_MAKE_CALL("CallService.MAKE_CALL"),
        ACTION_ANSWER_CALL("CallService.ANSWER_CALL"),
        ACTION_DROP_CALL("CallService.DROP_CALL"),
        ACTION_HOLD_CALL("CallService.HOLD_CALL"),
        ACTION_UNHOLD_CALL("CallService.UNHOLD_CALL"),
        ACTION_ACTIVATE_CALL("CallService.ACTIVATE_CALL"),
        ACTION_MUTE_CALL("CallService.MUTE_CALL"),
        ACTION_SHUTDOWN("CallService.SHUTDOWN");

        companion object {
            fun byValue(value: String?) = entries.firstOrNull { it.value == value }
        }
    }

    companion object {
        const val TAG = "CallService"
        const val EXTRA_CALL_ID = "CALL_ID"
        const val EXTRA_ABONENT_ID = "ABONENT_ID"
        const val EXTRA_IS_PUSH = "IS_PUSH"

        /**
         * Handler of the service thread; null while the service is not running.
         */
        @Volatile
        var commandHandler: Handler? = null
            private set

        /**
         * Set in onCreate and cleared in onDestroy; post and shutdown reach the service only
         * through it.
         */
        @Volatile
        private var instance: CallService? = null

        /**
         * contextId -> commId of the push calls whose state is being checked over HTTP.
         */
        private val pushCommIds = mutableMapOf<String, String>()

        /**
         * Explicit intent to this service carrying the action string; callers add the extras.
         */
        private fun intent(action: Actions) = Intent(App.instance, CallService::class.java).setAction(action.value)

        /**
         * Unauthorized users get no service start at all; doStartSip repeats the same check on the
         * service thread.
         */
        fun start(isPush: Boolean, callId: String? = null) {
            val authStorage: AuthStorage = Injekt.getInstance(CallServiceCompanionAuthStorageRef().type)
            if (!authStorage.isAuthorized) {
                Log.d(TAG, "#start skipped, not authorized")
                return
            }
            safeStartService(intent(Actions.ACTION_START).putExtra(EXTRA_IS_PUSH, isPush).putExtra(EXTRA_CALL_ID, callId))
        }

        /**
         * A refused start is only logged, so the command it carried is lost.
         */
        fun safeStartService(intent: Intent) {
            try {
                Log.d(TAG, "#service: ${intent.action}")
                App.instance.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, e)
            }
        }

        /**
         * Does nothing while the service is not running. Even on the service thread, a non-forced
         * shutdown still defers to active calls and foreground.
         */
        fun shutdown(force: Boolean) {
            Log.i(TAG, "#shutdown force: $force")
            instance?.let { service -> commandHandler?.post { service.doShutdown(force) } }
        }

        /**
         * Stops SIP when the app went to background, nothing is calling and the keep-alive is off.
         */
        fun shutdownIfBackground() {
            val foreground: Foreground = Injekt.getInstance(CallServiceCompanionForegroundRef().type)
            val activeCalls: ActiveCallStorage = Injekt.getInstance(CallServiceCompanionActiveCallStorageRef().type)
            // doShutdown(false) checks calls and foreground again on the service thread, which
            // catches changes made after this check.
            if (!foreground.isForeground && !activeCalls.hasActiveCalls && !settings.appSettings.sip.keepAlive) {
                shutdown(false)
            }
        }

        /**
         * The intent commands start the service when needed, and handleCommand brings SIP up
         * before acting on them.
         */
        fun makeCall(number: String) {
            safeStartService(intent(Actions.ACTION_MAKE_CALL).putExtra(EXTRA_ABONENT_ID, number))
        }

        fun endCall(callId: String) {
            safeStartService(intent(Actions.ACTION_DROP_CALL).putExtra(EXTRA_CALL_ID, callId))
        }

        fun answer(callId: String) {
            safeStartService(intent(Actions.ACTION_ANSWER_CALL).putExtra(EXTRA_CALL_ID, callId))
        }

        fun hold(callId: String) {
            safeStartService(intent(Actions.ACTION_HOLD_CALL).putExtra(EXTRA_CALL_ID, callId))
        }

        fun unhold(callId: String) {
            safeStartService(intent(Actions.ACTION_UNHOLD_CALL).putExtra(EXTRA_CALL_ID, callId))
        }

        fun activateCall(callId: String) {
            safeStartService(intent(Actions.ACTION_ACTIVATE_CALL).putExtra(EXTRA_CALL_ID, callId))
        }

        /**
         * Unlike the intent commands, posted commands are dropped with a warning when the service
         * is not running. This one sets the mute state rather than toggling it.
         */
        fun mute(callId: String, mute: Boolean) {
            post { it.handleMute(callId, mute) }
        }

        fun dialNumber(callId: String, number: String) {
            post { it.sipCall(callId)?.dial(number, settings.appSettings.sip.dialMode) }
        }

        fun blindTransfer(callId: String, number: String) {
            post { it.sipCall(callId)?.blindTransfer(number) }
        }

        fun setupConsultTransfer(callId: String, number: String) {
            post { it.doSetupTransfer(callId, number) }
        }

        /**
         * Nothing happens unless the running engine knows both calls.
         */
        fun completeTransfer(callIdToTransfer: String, callId: String) {
            post { service ->
                val call = service.sipCall(callId) ?: return@post
                service.sipCall(callIdToTransfer)?.completeTransfer(call)
            }
        }

        fun ignoreCall(contextId: String) {
            post { it.callManager?.ignoreNextIncomingContextId(contextId) }
        }

        fun startRecording(callId: String) {
            post { it.sipCall(callId)?.startRecording() }
        }

        /**
         * Runs on the caller's thread. For a group chat the callback goes to newGroupCall;
         * otherwise the callback gets whatever call newCall returns, if any. doVideoCall later
         * queues the SIP side.
         */
        fun makeVideoCall(chat: Chat?, number: String) {
            val videoCallManager = CallServiceVideoCallManagerLazy()
            if (chat?.type == ChatType.GROUP_CHAT) {
                videoCallManager.newGroupCall(chat, MakeVideoCallNewGroupCallCallback(number))
            } else {
                videoCallManager.newCall(chat)?.let { MakeVideoCallNewCallCallback(number).invoke(it) }
            }
        }

        fun doVideoCall(number: String, call: VideoCall) {
            post { it.doMakeVideoCall(number, call) }
        }

        fun applySipCodecs() {
            post { it.configureCodecs() }
        }

        fun setMicGain(gain: Int) {
            // Settings keep gains as percent, so 150 becomes 1.5 for the engine.
            post { it.callManager?.setMicGain(gain / 100.0) }
        }

        fun setSpeakerGain(gain: Int) {
            post { it.callManager?.setSpeakerGain(gain / 100.0) }
        }

        /**
         * The first HTTP check of a pushed call: asks the server whether the call has already been
         * handled elsewhere.
         */
        fun firstHttpCheckCallState(context: Context, callId: String?, contextId: String, commId: String?) {
            // The map is shared between callers' threads and the service thread, so every access
            // locks it.
            synchronized(pushCommIds) { pushCommIds[contextId] = commId ?: "" }
            httpCheckCallState(context, SentryVoiceCall.CallStateChecks.HTTP1, callId ?: "", contextId, commId ?: "",
                    Injekt.getInstance(FirstHttpCheckAuthStorageType().type))
        }

        private fun httpCheckCallState(context: Context, type: SentryVoiceCall.CallStateChecks, callId: String,
                                       contextId: String, commId: String, authStorage: AuthStorage) {
            // The outcome reaches the handlers given to onSuccess and onError. The Sentry record
            // is touched only when one exists for this context.
            SentryVoiceCall.existingCall(contextId)?.startCallStateCheck(type)
            val action = OneShotApi.IsCallHandled(contextId, commId)
            action.onSuccess(CheckCallStateHandled(type, callId, contextId))
                    .onError(CheckCallStateError(type, callId, contextId))
            OneShotApi.run(context, TAG, action, authStorage, authStorage.ellevioCredentials)
        }

        /**
         * An ended call is marked handled so its pending invite is dropped; otherwise the HTTP1 check
         * is repeated once (HTTP2) while the call is still pending.
         */
        fun processCheckCallStateResult(type: SentryVoiceCall.CallStateChecks, callId: String, contextId: String,
                                        isEnded: Boolean, error: String?) {
            Log.i(TAG, "#checkCallState $type [$contextId] ended: $isEnded, error: $error")
            SentryVoiceCall.existingCall(contextId)
                    ?.setCallStateCheckResult(SentryVoiceCall.CallStateChecks.HTTP2, type, isEnded, error ?: "")
            val activeCalls: ActiveCallStorage = Injekt.getInstance(ProcessCheckActiveCallType().type)
            if (isEnded) {
                activeCalls.setCallHandled(contextId)
                activeCalls.removePendingCall(contextId)
                synchronized(pushCommIds) { pushCommIds.remove(contextId) }
                shutdownIfBackground()
            } else if (type == SentryVoiceCall.CallStateChecks.HTTP1) {
                // Without a service thread there is no retry; otherwise the second check runs on
                // that thread after the push timeout.
                commandHandler?.postDelayed({ secondHttpCheckCallState(callId, contextId) }, SentryVoiceCall.PUSH_TIMEOUT_MS)
            }
        }

        private fun secondHttpCheckCallState(callId: String, contextId: String) {
            val activeCalls: ActiveCallStorage = Injekt.getInstance(SecondHttpCheckActiveCallType().type)
            // Removing the entry first allows at most one second check per context id, and none
            // once the call has been reported ended.
            val commId = synchronized(pushCommIds) { pushCommIds.remove(contextId) } ?: return
            // Only a call that still hasn't come over SIP is checked again.
            if (activeCalls.pendingIncomingCallContextIds.none { it.contextId == contextId }) return
            httpCheckCallState(App.instance, SentryVoiceCall.CallStateChecks.HTTP2, callId, contextId, commId,
                    Injekt.getInstance(CallServiceAuthStorageType().type))
        }

        /**
         * The instance is captured now. Blocks queued before onDestroy still run ahead of its
         * posted cleanup, since they share the handler queue.
         */
        private fun post(block: (CallService) -> Unit) {
            val service = instance
            if (service == null) {
                Log.w(TAG, "#command skipped, service is not running")
                return
            }
            commandHandler?.post { block(service) }
        }
    }

    val foreground: Foreground = Injekt.getInstance(CallServiceForegroundType().type)
    val connectivityMonitor: ConnectivityMonitor = Injekt.getInstance(CallServiceConnectivityMonitorType().type)
    private val session: Session = Injekt.getInstance(CallServiceSessionType().type)
    private val statistics: Statistics = Injekt.getInstance(CallServiceStatisticsType().type)
    private val sipMonitor: SipConnectivityMonitor by lazy(CallServiceSipConnectivityMonitorLazy)
    private val profile: Profile = Injekt.getInstance(CallServiceProfileType().type)
    private val authStorage: AuthStorage = Injekt.getInstance(CallServiceAuthStorageType().type)
    private val quality: ConnectionQuality = Injekt.getInstance(CallServiceConnectionQualityType().type)
    /**
     * Holds the ids of calls that have a resample queued; add returning false keeps it to one per
     * call.
     */
    private val sampledCalls: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    private val aggregatedBook: AggregatedBook = Injekt.getInstance(CallServiceAggregatedBookType().type)
    private val activeCalls: ActiveCallStorage = Injekt.getInstance(CallServiceActiveCallStorageType().type)
    private val callsTechInfo: CallsTechInfo = Injekt.getInstance(CallServiceCallsTechInfoType().type)
    private val audioMediator: AudioMediator = Injekt.getInstance(CallServiceAudioMediatorType().type)
    private val videoCallManager: VideoCallManager by lazy(CallServiceVideoCallManagerLazy)

    private var thread: HandlerThread? = null
    private var notifications: CallServiceNotifications? = null

    var callManager: ICallManager? = null
        private set

    /**
     * Auto-config fallback stage. It is reset to STANDARD_PORT on every SIP start and advanced by
     * next() on each failed registration.
     */
    private var portStage = AutoSipPortStage.STANDARD_PORT

    /**
     * Calls answered locally, so the server hears about the answer once.
     */
    private val answeredCalls = mutableSetOf<String>()

    /**
     * On a reconnect the engine is told the network changed, and the status notification is
     * refreshed either way. Events that arrive while the service is stopped are dropped.
     */
    private val connectivityListener = object : ConnectivityMonitor.Listener {
        override fun onConnectivityStateChanged(connected: Boolean) {
            commandHandler?.post {
                if (connected) callManager?.handleNetworkChange()
                notifications?.updateStatusNotification(callManager, callManager?.accountState)
            }
        }
    }

    /**
     * Mirrors the app's foreground state into the engine on the service thread.
     */
    private val foregroundListener = object : Foreground.Listener {
        override fun onBecameForeground() {
            commandHandler?.post { callManager?.isForeground = true }
        }

        override fun onBecameBackground() {
            commandHandler?.post { callManager?.isForeground = false }
        }
    }

    /**
     * The thread, handler and instance are set up before the listeners are added, so their first
     * events already find a handler.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "#onCreate")
        val vcardStorage: VcardStorage = Injekt.getInstance(OnCreateVcardStorageType().type)
        val handlerThread = HandlerThread("Service[$TAG]").apply { start() }
        thread = handlerThread
        commandHandler = Handler(handlerThread.looper)
        instance = this
        notifications = CallServiceNotifications(this, profile, authStorage, sipMonitor, vcardStorage,
                activeCalls, callsTechInfo, quality, audioMediator).apply { initialize() }
        connectivityMonitor.addListener(connectivityListener)
        foreground.addListener(foregroundListener)
    }

    /**
     * Listeners and companion references are cleared first, so no new work is queued. The teardown
     * goes onto the old handler behind any queued commands. quitSafely then drops delayed posts,
     * such as pending quality samples or second HTTP checks.
     */
    override fun onDestroy() {
        Log.i(TAG, "#onDestroy")
        connectivityMonitor.removeListener(connectivityListener)
        foreground.removeListener(foregroundListener)
        val handler = commandHandler
        instance = null
        commandHandler = null
        handler?.post {
            stopSip()
            notifications?.release()
            notifications = null
            thread?.quitSafely()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Extras are read on the main thread and the work is queued; with no handler the command is
     * lost. START_NOT_STICKY keeps the system from recreating the service after it is killed,
     * unless new start intents are pending.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = Actions.byValue(intent?.action)
        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        val number = intent?.getStringExtra(EXTRA_ABONENT_ID)
        Log.d(TAG, "#onStartCommand $action $callId")
        commandHandler?.post { handleCommand(action, callId, number) }
        return START_NOT_STICKY
    }

    /**
     * Every action except shutdown, including an unknown one, first ensures SIP runs; doStartSip
     * returns at once when it already does.
     */
    private fun handleCommand(action: Actions?, callId: String?, number: String?) {
        if (action == Actions.ACTION_SHUTDOWN) {
            doShutdown(true)
            return
        }
        doStartSip()
        when (action) {
            Actions.ACTION_MAKE_CALL -> number?.let { doMakeCall(it) }
            Actions.ACTION_ANSWER_CALL -> callId?.let { doAnswer(it) }
            Actions.ACTION_DROP_CALL -> callId?.let { doEndCall(it) }
            Actions.ACTION_HOLD_CALL -> callId?.let { sipCall(it)?.hold() }
            Actions.ACTION_UNHOLD_CALL -> callId?.let { sipCall(it)?.unHold() }
            Actions.ACTION_ACTIVATE_CALL -> callId?.let { doActivateCall(it) }
            // The intent form toggles the current mute state.
            Actions.ACTION_MUTE_CALL -> callId?.let { id -> sipCall(id)?.let { handleMute(id, !it.isMuted) } }
            else -> Unit
        }
    }

    // SIP

    private fun doStartSip() {
        // Returns at once while a call manager exists, so repeated commands start SIP only once.
        if (callManager != null) return
        if (!authStorage.isAuthorized) {
            Log.w(TAG, "#startSip not authorized")
            return
        }
        val foreground: Foreground = Injekt.getInstance(DoStartSipForegroundType().type)
        val appSettings = settings.appSettings
        val credentials = authStorage.sipCredentials
        val cm = CallManagerFactory.createInstance(profile.deviceId, applicationContext, this,
                upgradeCodecs(appSettings.sipCodecs), appSettings.sip.enableVideo)
        cm.addEventHandler(this, commandHandler!!)
        cm.isForeground = foreground.isForeground
        // The field is set before startup so that stopSip, which reads it, can tear down a failed
        // start.
        callManager = cm
        portStage = AutoSipPortStage.STANDARD_PORT
        sipMonitor.status = SipConnectivityMonitor.OnlineStatus.REGISTERING
        // An exception from startup counts as a failed start.
        val started = try {
            cm.startup(credentials.sip, credentials.password, sipSettings(appSettings, connectionConfig()))
        } catch (e: Throwable) {
            Log.e(TAG, e)
            false
        }
        if (!started) {
            Log.e(TAG, "#startSip failed")
            sipMonitor.status = SipConnectivityMonitor.OnlineStatus.OFFLINE
            stopSip()
            return
        }
        notifications?.updateStatusNotification(cm, cm.accountState)
        cm.register()
    }

    /**
     * Clearing the field first makes later calls return early. The event handler is removed before
     * teardown, and the status goes offline even if unregister or shutdown throws.
     */
    private fun stopSip() {
        val cm = callManager ?: return
        callManager = null
        cm.removeEventHandler(this)
        try {
            cm.unregister()
            cm.shutdown()
        } catch (e: Throwable) {
            Log.e(TAG, e)
        }
        sipMonitor.status = SipConnectivityMonitor.OnlineStatus.OFFLINE
        notifications?.updateStatusNotification(null, null)
    }

    private fun doShutdown(force: Boolean) {
        val activeCalls: ActiveCallStorage = Injekt.getInstance(ShutdownActiveCallType().type)
        val foreground: Foreground = Injekt.getInstance(ShutdownForegroundType().type)
        // A call in progress keeps the service unless the shutdown is forced.
        if (!force && (activeCalls.hasActiveCalls || foreground.isForeground)) return
        // Stored calls are dropped one by one before the engine stops.
        activeCalls.items().forEach { sipCall(it.callId)?.drop(0) }
        stopSip()
        notifications?.stopForegroundNotifications()
        stopSelf()
    }

    /**
     * The connection the registration goes through: the user's own one, or with the auto config,
     * the default one changed by the current fallback stage.
     */
    private fun connectionConfig(): AppSettings.ConnectionConfig {
        val sip = settings.appSettings.sip
        val default = sip.getDefaultConfig(config.serverToggles.sipShowTCP)
        // Without auto config the stage is ignored. Example: with auto config at ALTERNATIVE_PORT,
        // the default gets useAltPort, and outboundProxy then picks ALTERNATIVE_SIP_PORT.
        if (!sip.useAutoConfig) return default
        return when (portStage) {
            AutoSipPortStage.STANDARD_PORT, AutoSipPortStage.NO_WAY -> default
            AutoSipPortStage.ALTERNATIVE_PORT -> default.copy(useAltPort = true)
            AutoSipPortStage.STATIC_LOCAL_PORT -> default.copy(useAltPort = true, localPort = AppSettings.Port(5080, 5080))
        }
    }

    /**
     * Builds host:port, e.g. SIP_PROXY with DEFAULT_SIP_PORT when useAltPort is off.
     */
    private fun outboundProxy(connection: AppSettings.ConnectionConfig) =
            "${serverApi.SIP_PROXY}:${if (connection.useAltPort) Const.ALTERNATIVE_SIP_PORT else Const.DEFAULT_SIP_PORT}"

    /**
     * Only transport, proxy and local port come from the connection. These are also the parts that
     * onRegistrationFailed changes through changeRegistrationSettings.
     */
    private fun sipSettings(appSettings: AppSettings, connection: AppSettings.ConnectionConfig): ICallManager.Settings {
        val sip = appSettings.sip
        return ICallManager.Settings(
                useTCP = connection.useTCP,
                outboundProxy = outboundProxy(connection),
                outboundProxyIP = serverApi.SIP_PROXY_IP,
                localPort = connection.localPort.portStart,
                localPortRange = connection.localPort.range,
                registerTimeoutSeconds = AppSettings.SipSettings.REGISTER_TIMEOUT,
                registerUpdatePeriodSeconds = AppSettings.SipSettings.REGISTER_UPDATE_PERIOD,
                rtpPort = sip.rtpPort.portStart,
                rtpPortRange = sip.rtpPort.range,
                useSRTP = sip.useSRTP,
                jitterBufferSize = sip.jitterBuffer,
                dtmfMode = sip.dialMode,
                dtmfPayload = sip.dtmfPayload,
                enableAEC = sip.enableAec,
                maxCalls = AppSettings.SipSettings.MAX_SIMULTANEOUS_CALLS,
                allowOpusOnly = appSettings.sipOpusOnly,
                opus = opusSettings(appSettings),
                contactParamDevice = profile.deviceId,
        )
    }

    private fun opusSettings(appSettings: AppSettings) = appSettings.opusSettings.let {
        // Arguments are passed by position, so their order must follow the OpusSettings
        // constructor.
        ICallManager.OpusSettings(it.complexity, it.cbr, it.bitrate, it.sampleRate, it.expectedPacketLoss)
    }

    /**
     * The codecs of the settings in the engine's form. A list kept before codecs version 1 is
     * ranked once (Opus first, then G.711a, then the rest) and kept so; after that the order set
     * on the codecs page stands.
     */
    private fun upgradeCodecs(codecs: List<AppSettings.SipCodec>?): List<ICallManager.SipCodec>? {
        // A null codec list stays null, and configureCodecs then sends an empty list.
        val sipCodecs = codecs?.map { ICallManager.SipCodec(it.id, it.name, it.enabled) } ?: return null
        if (settings.appSettings.sipCodecsVersion >= 1) return sipCodecs
        // Writing sipCodecsVersion 1 together with the ranked list means the next call returns at
        // the version check with the saved order.
        return sipCodecs.sortedWith(UpgradeCodecsComparator()).also { ranked ->
            settings.appSettings = settings.appSettings.copy(sipCodecsVersion = 1,
                    sipCodecs = ranked.map { AppSettings.SipCodec(it.id, it.name, it.enabled) })
        }
    }

    private fun configureCodecs() {
        val appSettings = settings.appSettings
        // No-op while SIP is stopped. It runs after engine startup and whenever applySipCodecs is
        // called.
        callManager?.configureSipCodecs(upgradeCodecs(appSettings.sipCodecs) ?: emptyList(),
                appSettings.sipOpusOnly, opusSettings(appSettings))
    }

    // Calls

    private fun sipCall(callId: String): ICall? = callManager?.callById(callId)

    private fun showCallScreen() {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(CallActivity.intent(this, TAG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun doMakeCall(number: String) {
        val cm = callManager ?: return
        // The pending entry goes in before dialing. A null call or any exception is reported
        // through notifyCallCreateError(null).
        activeCalls.addPendingOutgoingCall(number)
        try {
            val call = cm.makeCall(number) ?: throw IllegalStateException("no call for $number")
            activeCalls.add(Call.fromSip(aggregatedBook, call, null, null), null)
            showCallScreen()
        } catch (e: Throwable) {
            Log.e(TAG, e)
            activeCalls.notifyCallCreateError(null)
        }
    }

    private fun doMakeVideoCall(number: String, videoCall: VideoCall) {
        val cm = callManager ?: return
        // The request id links the stored call to the video manager and to the error report. If
        // the stored call cannot be found again, the screen is not shown.
        val requestId = videoCall.sipMakeCallId
        try {
            val call = cm.makeVideoCall(number, videoCall.participantUUID, videoCall.internal_cid)
                    ?: throw IllegalStateException("no video call for $number")
            activeCalls.add(Call.fromSip(aggregatedBook, call, null, null), requestId)
            videoCallManager.onNewSipCall(requestId, activeCalls.callById(call.callID) ?: return)
            showCallScreen()
        } catch (e: Throwable) {
            Log.e(TAG, e)
            activeCalls.notifyCallCreateError(requestId)
        }
    }

    private fun doAnswer(callId: String) {
        val call = sipCall(callId) ?: return
        // Other connected calls are held, so the answered one gets the audio.
        activeCalls.items().filter { it.callId != callId && it.isConnected() }.forEach { sipCall(it.callId)?.hold() }
        call.answer(false)
        // Remembered so that onCallState reports the answer when the call first reaches CONNECTED.
        answeredCalls.add(callId)
        activeCalls.makePrimary(callId)
    }

    private fun doEndCall(callId: String) {
        val call = sipCall(callId)
        if (call == null) {
            // Nothing left in SIP for this call: only the screens still show it.
            activeCalls.remove(callId, true)
            return
        }
        call.drop(0)
    }

    /**
     * Example: A is connected and B is held; activating B holds A, unholds B and makes B primary.
     * Calls already on hold are left alone.
     */
    private fun doActivateCall(callId: String) {
        activeCalls.items().filter { it.callId != callId && it.isConnected() && !it.isHold() }
                .forEach { sipCall(it.callId)?.hold() }
        sipCall(callId)?.unHold()
        activeCalls.makePrimary(callId)
    }

    private fun handleMute(callId: String, mute: Boolean) {
        // The safe call gives null only when the call is unknown, and in that case the stored mute
        // state stays unchanged.
        sipCall(callId)?.mute(mute) ?: return
        activeCalls.update(callId, HandleMuteCallCopy(mute))
    }

    private fun doSetupTransfer(callId: String, number: String) {
        val cm = callManager ?: return
        val call = sipCall(callId) ?: return
        val transfer = cm.setupTransfer(call, number) ?: return
        // The new transfer call is stored with the call it came from as its second argument.
        activeCalls.add(Call.fromSip(aggregatedBook, transfer, call, null), null)
    }

    /**
     * Digits queued for the call are sent with the configured dial mode once it connects. The
     * stored call is then updated through DialPendingDtmfCallCopy.
     */
    private fun dialPendingDtmf(call: ICall) {
        val pending = activeCalls.callById(call.callID)?.pendingDTMF
        if (pending.isNullOrEmpty()) return
        call.dial(pending, settings.appSettings.sip.dialMode)
        activeCalls.update(call.callID, DialPendingDtmfCallCopy)
    }

    private fun notifyCallStarted(call: Call) {
        val calling: Calling = Injekt.getInstance(NotifyCallStartedCallingType().type)
        // Only calls with a context id are reported to the server.
        if (call.contextId.isNotEmpty()) calling.notifyCallStarted(call.contextId, call.xcommCallId)
    }

    private fun notifyCallAnswered(call: Call) {
        val calling: Calling = Injekt.getInstance(NotifyCallAnsweredCallingType().type)
        if (call.contextId.isNotEmpty()) calling.notifyCallAnswered(call.contextId, call.xcommCallId)
    }

    // ICallManager.EventHandler

    override fun onRegistrationChanged(state: IAccount.State) {
        Log.i(TAG, "#onRegistrationChanged $state")
        // REGISTERED maps to online and REGISTERING to registering; every other state maps to
        // offline.
        sipMonitor.status = when (state) {
            IAccount.State.REGISTERED -> SipConnectivityMonitor.OnlineStatus.ONLINE
            IAccount.State.REGISTERING -> SipConnectivityMonitor.OnlineStatus.REGISTERING
            else -> SipConnectivityMonitor.OnlineStatus.OFFLINE
        }
        val cm = callManager
        if (state == IAccount.State.REGISTERED && cm != null) {
            // The calls announced by push are asked for now that the account is online.
            activeCalls.pendingIncomingCallContextIds.forEach { cm.checkPendingInvite(it.contextId, it.callId) }
        }
        notifications?.updateStatusNotification(cm, state)
    }

    /**
     * Unlike onRegistrationFailed, this error triggers no port fallback.
     */
    override fun onRegisterError(errorCode: Int, errorText: String) {
        Log.e(TAG, "#onRegisterError $errorCode $errorText")
        sipMonitor.status = SipConnectivityMonitor.OnlineStatus.OFFLINE
        notifications?.updateStatusNotification(callManager, callManager?.accountState)
    }

    override fun onRegistrationFailed(errorCode: Int, errorText: String) {
        Log.e(TAG, "#onRegistrationFailed $errorCode $errorText")
        sipMonitor.status = SipConnectivityMonitor.OnlineStatus.OFFLINE
        val cm = callManager ?: return
        // With the auto config, the next port is tried until there is none left.
        if (settings.appSettings.sip.useAutoConfig && portStage != AutoSipPortStage.NO_WAY) {
            // Once next() yields NO_WAY, the fallback stops for this SIP session. Later failures
            // only refresh the notification until doStartSip resets the stage.
            portStage = portStage.next()
            if (portStage != AutoSipPortStage.NO_WAY) {
                val connection = connectionConfig()
                Log.i(TAG, "#autoPort $portStage $connection")
                cm.changeRegistrationSettings(connection.useTCP, outboundProxy(connection), serverApi.SIP_PROXY_IP,
                        connection.localPort.portStart, connection.localPort.range)
                cm.register()
                return
            }
        }
        notifications?.updateStatusNotification(cm, cm.accountState)
    }

    override fun onCallIncoming(call: ICall) {
        Log.i(TAG, "#onCallIncoming ${call.callID}")
        activeCalls.add(Call.fromSip(aggregatedBook, call, null, null), null)
        // The call screen opens at once only when the app is in the foreground.
        if (foreground.isForeground) showCallScreen()
    }

    override fun onActiveCallAdded(call: ICall) {
        Log.i(TAG, "#onActiveCallAdded ${call.callID}")
        activeCalls.add(Call.fromSip(aggregatedBook, call, null, null), null)
    }

    override fun onActiveCallRemoved(callID: String, switchCallID: String, switchCallContext: String, isDropped: Boolean,
                                     isVideoConf: Boolean, statusCode: Int, statusText: String) {
        Log.i(TAG, "#onActiveCallRemoved $callID $statusCode $statusText")
        // Drops the answer mark together with the call; a video conference is also ended in the
        // video manager.
        answeredCalls.remove(callID)
        if (isVideoConf) videoCallManager.endCall(callID)
        activeCalls.remove(callID, isDropped)
    }

    override fun onCallState(call: ICall, state: ICall.State) {
        val callId = call.callID
        Log.i(TAG, "#onCallState $callId $state")
        val old = activeCalls.callById(callId)
        // A call not yet stored is only added, and its first state triggers none of the
        // transitions below.
        if (old == null) {
            activeCalls.add(Call.fromSip(aggregatedBook, call, null, null), null)
            return
        }
        activeCalls.update(callId, CallStatus.fromSip(call), call.connectDuration * 1000,
                call.switchCallContext, call.switchCallID, call.codecName)
        sampleQuality(call, callId)
        // old is the entry before the update, so transitions are judged against the previous
        // state. A CONNECTED event for a call the storage already shows as connected does nothing.
        // A started call is reported only while it is outgoing and unanswered.
        val updated = activeCalls.callById(callId) ?: return
        when (state) {
            ICall.State.RINGING, ICall.State.ALERTING -> if (old.isOutgoing() && !old.status.isAnswered) notifyCallStarted(updated)
            ICall.State.CONNECTED -> {
                if (!old.isConnected()) {
                    if (answeredCalls.contains(callId)) notifyCallAnswered(updated)
                    dialPendingDtmf(call)
                    if (call.isVideoConf) videoCallManager.onSipCallReady(null, updated)
                }
            }
            ICall.State.DISCONNECTED -> {
                // The server refuses a call whose media security it doesn't accept: it is asked
                // again whether SRTP is on.
                if (call.statusCode == 488) {
                    val userProfile: UserProfile = Injekt.getInstance(OnCallStateUserProfileType().type)
                    userProfile.checkSrtpIsEnabled()
                }
            }
            else -> Unit
        }
    }

    // The call's jitter and loss for the quality chart and the tech info: taken at each state
    // change and, while the call is connected, once per quality update period.
    private fun sampleQuality(call: ICall, callId: String) {
        quality.update(call)
        // add fails when a resample is already queued, which keeps one per call. The queued block
        // removes the id before sampling, and sampling stops once the call leaves CONNECTED.
        if (call.state == ICall.State.CONNECTED && sampledCalls.add(callId))
            commandHandler?.postDelayed({ sampledCalls.remove(callId); sampleQuality(call, callId) },
                settings.appSettings.sip.qualityUpdatePeriodMilliseconds)
    }

    override fun onCallTrying(call: ICall) {
        Log.d(TAG, "#onCallTrying ${call.callID}")
    }

    override fun onCallRecordingState(call: ICall, state: ICall.RecordingState) {
        activeCalls.update(call.callID, OnCallRecordingStateCopy(state))
    }

    override fun onCallRedirection(call: ICall, targetURI: String) {
        Log.i(TAG, "#onCallRedirection ${call.callID} $targetURI")
        // Every redirect is accepted.
        call.processRedirect(ICall.RedirectionCode.ACCEPT)
    }

    override fun onStartup(cm: ICallManager) {
        Log.i(TAG, "#onStartup")
        configureCodecs()
        // Gains from settings are percent, e.g. 80 becomes 0.8.
        cm.setMicGain(settings.appSettings.calls.micGain / 100.0)
        cm.setSpeakerGain(settings.appSettings.calls.speakerGain / 100.0)
    }

    override fun onShutdown(cm: ICallManager) {
        Log.i(TAG, "#onShutdown")
    }

    override fun onPendingInviteState(contextId: String, willInvite: Boolean, endedReason: String) {
        Log.i(TAG, "#onPendingInviteState $contextId $willInvite $endedReason")
        SentryVoiceCall.existingCall(contextId)
                ?.setCallStateCheckResult(SentryVoiceCall.CallStateChecks.SIP, SentryVoiceCall.CallStateChecks.SIP, !willInvite, endedReason)
        // willInvite false means no invite will come, so the call is marked handled and its
        // pending entry is removed. The Sentry record gets ended as the negation of willInvite.
        if (!willInvite) {
            activeCalls.setCallHandled(contextId)
            activeCalls.removePendingCall(contextId)
        }
    }

    // ILogger

    override fun onTrace(level: Int, tag: String?, trace: String?) {
        // A null tag falls back to TAG. INFO and DETAILED both log as info, and unknown levels are
        // dropped.
        val t = tag ?: TAG
        when (level) {
            ILogger.ERROR -> SipLog.e(t, trace)
            ILogger.WARNING -> SipLog.w(t, trace)
            ILogger.INFO, ILogger.DETAILED -> SipLog.i(t, trace)
            ILogger.DEBUG -> SipLog.d(t, trace)
            ILogger.VERBOSE -> SipLog.v(t, trace)
            else -> Unit
        }
    }
}
