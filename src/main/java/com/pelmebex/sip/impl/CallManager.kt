/*
 * Manages one SIP account and its calls on top of a native SIP library. The library and core are
 * created at construction; startup configures core, codecs, tone generator and account, and
 * shutdown tears them down. Native account and call callbacks arrive through two handler objects,
 * which map call references to Call wrappers, adjust audio routing and tones, and post each event
 * to every registered EventHandler on that handler's own Handler queue. Calls live in callMap and
 * callList, both guarded by the callList monitor and usually read through snapshots, while the
 * handler map is swapped copy-on-write under the Companion lock.
 */
package com.pelmebex.sip.impl

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.LongSparseArray
import com.pelmebex.sip.DisposableArrayList
import com.pelmebex.sip.IAccount
import com.pelmebex.sip.IAccountEventHandler
import com.pelmebex.sip.IAudioInputDevice
import com.pelmebex.sip.IAudioOutputDevice
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICall.RedirectionCode
import com.pelmebex.sip.ICall.State
import com.pelmebex.sip.ICallEventHandler
import com.pelmebex.sip.ICallManager
import com.pelmebex.sip.ICallManager.EventHandler
import com.pelmebex.sip.ICallManager.OpusSettings
import com.pelmebex.sip.ICallManager.Settings
import com.pelmebex.sip.ICodec
import com.pelmebex.sip.ICore
import com.pelmebex.sip.IDevice
import com.pelmebex.sip.ILibrary
import com.pelmebex.sip.ILogger
import com.pelmebex.sip.IMediaLayer
import com.pelmebex.sip.IReference
import com.pelmebex.sip.IToneGenerator
import com.pelmebex.sip.OperationError
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.LinkedList
import kotlin.math.max

/**
 * Construction creates the native library and core at once. startup must run before registration
 * or calls work, and since sipCore is only assigned in init, startup after shutdown returns false.
 */
internal class CallManager(deviceId : String, val context : Context,
                           logger : ILogger, codecs : List<ICallManager.SipCodec>?,
                           supportsVideo: Boolean)
    : ICallManager {

  companion object {
    private val TAG = this::class.nameTag
    /**
     * Shared by every instance: the constructor sets it and shutdown clears it, so a second
     * CallManager overwrites the first one's value.
     */
    @Volatile var logger: ILogger? = null

    /**
     * List order is the priority order used by createCodecsPriorityMap: Opus enabled first, the
     * other two present but disabled.
     */
    private fun createDefaultCodecsList(): List<ICallManager.SipCodec> = ArrayList<ICallManager.SipCodec>(4).apply {
      add(ICallManager.SipCodec(3, "Opus", true))
      add(ICallManager.SipCodec(1, "G.711a", false))
      add(ICallManager.SipCodec(0, "G.729", false))
    }

    /**
     * Fallback name server used when no ConnectivityManager is available, when no network lists
     * any name server, and by handleNetworkChange when the lookup yields null.
     */
    private const val defaultNameServer = "8.8.8.8"

    // codec names by SipCodec id
    private val codecIdMap = arrayOf<String>("G729", "PCMA",    "PCMU",    "opus")
    //                                    id:       0        1        2       3

    @Volatile var syncQueue : Handler = Handler()

    /**
     * Companion-wide like logger; each construction overwrites it.
     */
    @Volatile var supportsVideo : Boolean = true
  }

  /**
   * Handler() binds to the looper of the constructing thread, which must have one; incoming-call
   * handling, disconnect cleanup and the post-transfer drop run there.
   */
  private val mainQueue : Handler = Handler()
  /**
   * When true, createCallFromReference rejects each new inbound call with dropBusy; outbound calls
   * are unaffected.
   */
  override var isBusy : Boolean = false

  /**
   * Read by playCallStateTone; false makes the tone player's third argument true.
   */
  @Volatile override var isForeground : Boolean = false
  private var sipAccount : IAccount? = null

  /**
   * Never mutated in place: writers copy it under the Companion lock and publish a new map, so
   * readers iterate a stable snapshot without locking. Each value is the Handler that key's
   * callbacks are posted to.
   */
  @Volatile private var eventHandlers : Map<EventHandler, Handler> = emptyMap()

  /**
   * Keyed by native call reference for lookups from callbacks, while callList keeps creation
   * order; both change together under the callList monitor.
   */
  private val callMap = LongSparseArray<Call>()
  private val callList = LinkedList<Call>()
  /**
   * Replaced by configureCoreSettings at startup and edited in place by changeRegistrationSettings
   * and configureSipCodecs; the codec code reads its Opus fields from here.
   */
  private var currentSettings : Settings = Settings(false, "", "", 5080, 60455, 604800, 60, 10000, 55535, true, -1,
      ICall.DialMode.RFC2833, 96, false, 6, false, OpusSettings(5, false, 0, 48000, 5), ";mt=null")
  private val incomingCallsToIgnore = mutableSetOf<String>()
  /**
   * Ordered preference list: position in the list, not the id, decides the priority each codec
   * gets.
   */
  private var codecList : List<ICallManager.SipCodec>

  private var sipLibrary : ILibrary? = null
  private var sipCore : ICore? = null


  // account
  private val accountEventHandler = object : IAccountEventHandler  {

    // Runs on mainQueue after createCallFromReference registered the call. While a telephony call
    // is active the call was already rejected there with dropBusy, so nothing happens and handlers
    // get no onCallIncoming; otherwise a tone is played, accept is tried (a failure is only
    // logged) and handlers are notified even if accept failed.
    private fun onIncomingCall(call: Call) {

      call.setEventHandler(callEventHandler)
      if (!isDeviceInCall()) {

        Log.v(TAG,  "will handleStateChange - incoming call")
        playCallStateTone(call)

        try {
          call.accept()

        } catch (e : OperationError) {
          Log.e(TAG, "accept failed", e)
        }

        for ((handler, queue) in eventHandlers)
          queue.post { handler.onCallIncoming(call) }
      }
    }

    // IAccountEventHandler
    override fun onRegStateChanged(sender: Long) {

      val account = sipAccount

      // Without an account the event is dropped entirely, handlers included.
      account?.let {acc ->

        val st = acc.getState()
        // Each REGISTERED report re-invites every active call; the snapshot from callsCopy lets
        // reInvite run without holding the call-list lock.
        if ( st == IAccount.State.REGISTERED) {
          val activeCalls = callsCopy()
          Log.v(TAG, "SIP just registered, sending re-invites for ${activeCalls.size} active calls")
          for (call in activeCalls)
            call.reInvite()
        }

        for ((handler, queue) in eventHandlers)
          queue.post { handler.onRegistrationChanged(st) }
      }
    }


    // Runs on the native callback thread: the Call is created and registered here, and the rest is
    // posted to mainQueue. Nothing happens once shutdown cleared sipLibrary, or when
    // createCallFromReference returns null for a duplicate, an ignored context or a missing
    // account.
    override fun onIncomingCall(sender: Long, callRef : Long) {
      if (sipLibrary == null)
        return

      val call = createCallFromReference(callRef, true)
      if (call != null)
        mainQueue.post { onIncomingCall(call) }
    }


    override fun onCallNotify(sender: Long, callInfoPtr: Long) {}


    override fun onPendingInviteState(sender: Long, contextId: String, willInvite: Boolean, endedReason: String) {

      Log.e(TAG, "#onPendingInviteState $contextId: $willInvite $endedReason")
      for ((handler, queue) in eventHandlers)
        queue.post { handler.onPendingInviteState(contextId, willInvite, endedReason) }
    }


    override fun onRegisterError(sender: Long, error : Int, status : String) {

      Log.e(TAG, "#onRegisterError #$error $status")
      for ((handler, queue) in eventHandlers)
        queue.post { handler.onRegisterError(error, status) }
    }


    override fun onRegisterFailed(sender: Long, error : Int, status : String) {
      for ((handler, queue) in eventHandlers)
        queue.post { handler.onRegistrationFailed(error, status) }
    }


    override fun onSMSReceived(sender: Long, from: String, text: String) {}
    override fun onSMSDeliveryStatus(sender: Long, userData: Long, to: String, code: Int, status: String) {}
    override fun onUnregisterError(sender: Long, error : Int, status : String) {}
    override fun onUnregisterFailed(sender: Long, error : Int, status : String) {}
    override fun onCallRecordStatus(sender: Long, callID: String, recStatus: Int, errorCode: Int, message: String) {

      Log.v(TAG, "call #record info - callId: $callID, status: $recStatus, error: $message ($errorCode)")
      val call = callById(callID)

      if (call == null) {
        Log.e(TAG, "call #record info - callId: $callID is unknown")
        return
      }

      // Only three outcomes change state: status 1 gives RECORDING, 2 gives NONE, and 3 with error
      // 502 gives NOT_AVAILABLE. Any other pair, such as status 3 with error 500 or status 4,
      // returns here and leaves recordingState and handlers untouched.
      val state = when (recStatus) {
        1 -> ICall.RecordingState.RECORDING
        2 -> ICall.RecordingState.NONE
        3 -> when (errorCode) {
          502 -> ICall.RecordingState.NOT_AVAILABLE
          else -> return
        }
        else -> return
      }

      call.recordingState = state
      for ((handler, queue) in eventHandlers)
        queue.post { handler.onCallRecordingState(call, state) }
    }
  }



  // call events
  private val callEventHandler = object : ICallEventHandler  {

    // Shared path for the state callbacks: references missing from callMap are ignored silently;
    // otherwise audio is muted when needed, handlers are notified, the matching tone plays and
    // DISCONNECTED schedules removal.
    private fun notifyStateChange(callRef : Long, newState : State) {

      val call = callByReference(callRef)

      if (call != null) {

        Log.d(TAG, "will handleStateChange - callStateChange $newState")

        // checkPendingHold runs before isPendingHold is read; while a hold is pending, audio is
        // muted whatever the new state is, even CONNECTED.
        call.checkPendingHold()
        if (call.isPendingHold()) {

          Log.d(TAG, "still pending hold on state: $newState")
          deactivateAudio(call)

        } else {

          when (newState) {
            State.HOLD,
            State.ONHOLD -> {
              deactivateAudio(call)
            }
            else -> Unit
          }
        }

        for ((handler, queue) in eventHandlers)
          queue.post { handler.onCallState(call, newState) }

        playCallStateTone(call)

        when (newState) {
          State.DISCONNECTED -> {

            // Removal is deferred to mainQueue, so the call is still in activeCalls and callMap
            // when onCallState(DISCONNECTED) is posted. The reference is deleted only if still
            // valid, then handlers receive the call's final ids and status through
            // onActiveCallRemoved.
            mainQueue.post {

              Log.d(TAG, "#notifyStateChange synchronized")
              synchronized(callList) {
                callList.remove(call)
                callMap.remove(callRef)
              }

              if (call.isRefValid)
                call.delete()

              for ((handler, queue) in eventHandlers)
                queue.post {
                  handler.onActiveCallRemoved(call.callID, call.switchCallID, call.switchCallContext,
                      call.isDropped, call.isVideoConf, call.statusCode, call.statusText)
                }
            }
          }
          else -> Unit
        }
      }
    }

    private fun notifyRedirection(callRef: Long, targetURI: String) {

      val call = callByReference(callRef)
      if (call != null)
        for ((handler, queue) in eventHandlers)
          queue.post { handler.onCallRedirection(call, targetURI) }
    }

    override fun onContextID(call: Long, contextID: String) {}
    override fun onHold(call: Long) {}
    override fun onParticipantUuid(call: Long, participantUuid: String) {}
    override fun onStateChange(call: Long) {}
    override fun onSwitchCallID(call: Long, switchCallID: String) {}
    override fun onTransferAccepted(call: Long) {}
    override fun onTransferFail(call: Long) {}
    override fun onTransferUnavailable(call: Long) {}
    override fun onUnHold(call: Long) {}
    override fun onDtmfDigit(call: Long, ascii: Int) {}
    override fun onAnswering(call : Long) = notifyStateChange(call, State.ANSWERING)
    override fun onAlerting(call : Long) = notifyStateChange(call, State.ALERTING)
    override fun onConnecting(call : Long) = notifyStateChange(call, State.CONNECTING)
    override fun onConnect(call : Long) = notifyStateChange(call, State.CONNECTED)
    override fun onDisconnect(call : Long) = notifyStateChange(call, State.DISCONNECTED)
    // Both HOLD and a resume reported as CONNECTED go through this path, so by state alone a
    // resume looks like a first connect.
    override fun onPutOnHold(call : Long) = notifyStateChange(call, State.HOLD)
    override fun onResume(call : Long) = notifyStateChange(call, State.CONNECTED)
    override fun onProceeding(call : Long) = notifyStateChange(call, State.PROCEEDING)
    override fun onRinging(call : Long) = notifyStateChange(call, State.RINGING)
    override fun onReplaced(call: Long) = notifyStateChange(call, State.REPLACED)
    override fun onTransferring(call: Long) = notifyStateChange(call, State.TRANSFERRING)
    override fun onTransferred(call: Long) = notifyStateChange(call, State.TRANSFERRED)

    override fun onTrying(call: Long) {

      Log.i(TAG, "onTrying")
      val c = callByReference(call)
      if (c != null)
        for ((handler, queue) in eventHandlers)
          queue.post { handler.onCallTrying(c) }
    }

    // The return value goes back to the native layer as PENDING's ordinal, while handlers get the
    // target URI through onCallRedirection.
    override fun onRedirection(call: Long, targetURI: String) : Int {
      notifyRedirection(call, targetURI)
      return RedirectionCode.PENDING.ordinal
    }

    override fun onTransferComplete(call: Long) {

      val call = callByReference(call) ?: return

      Log.v(TAG, "onTransferComplete ${call.callID}")
      // One second after the transfer completes, the original call is dropped unless it has
      // disconnected by then; exceptions from drop are only logged.
      mainQueue.postDelayed(1000) {
        Log.v(TAG, "onTransferComplete timeout ${call.callID}")

        try {

          if (call.state != State.DISCONNECTED) {
            call.drop(0)

          } else {
            Log.v(TAG, "onTransferComplete already disconnected${call.callID}")
          }

        } catch (e : Throwable) {
          Log.e(this::class.nameTag, e.message, e)
        }
      }

    }

    override fun onAudioActive(call: Long, rx: Boolean, tx: Boolean) {

      Log.i(TAG, "onAudioActive rx=$rx tx=$tx")

      // The rx and tx arguments are only logged; activateAudio reads the call's own active flags
      // instead.
      val call = callByReference(call) ?: return
      activateAudio(call)
    }

    override fun onRecordingStateChange(call: Long, state: ICall.RecordingState) {

      val c = callByReference(call)
      if (c != null)
        for ((handler, queue) in eventHandlers)
          queue.post { handler.onCallRecordingState(c, state) }
    }
  }

  /**
   * Assigned in init; its tone generator is supplied later by checkDevices during startup.
   */
  private val tonePlayer : TonePlayer


  // Searches an IPv4 name server; one on a network with a default route is preferred,
  // then one on a network without it. Returns null if only IPv6 name servers were found.
  private fun getIpv4NameServer(): String? {

    val conMan = context.getSystemService(Context.CONNECTIVITY_SERVICE)

    // Without a ConnectivityManager the fallback is returned at once.
    val connectionManager = (conMan as? ConnectivityManager) ?: return defaultNameServer

    val activeNameServers = mutableListOf<String>()
    val activeDefaultNameServers = mutableListOf<String>()
    var hasIPv6Route = false
    var hasIPv4Route = false

    for (network in connectionManager.allNetworks) {

      val networkCapabilities = connectionManager.getNetworkInfo(network)
      if (networkCapabilities != null && networkCapabilities.isConnected) {

        val linkProperties = connectionManager.getLinkProperties(network)
        if (linkProperties != null) {
          val dnsRecords = linkProperties.dnsServers
          if (linkPropertiesHasDefaultRoute(linkProperties)) {

            dnsRecords.forEach {
              when (it) {
                is Inet6Address -> hasIPv6Route = true
                is Inet4Address -> {

                  val hostAddress = it.getHostAddress()

                  if (hostAddress != null && "0.0.0.0" != hostAddress) {
                    activeDefaultNameServers.add(hostAddress)
                    hasIPv4Route = true
                  }
                }
              }
            }

          } else {

            dnsRecords.forEach {
              when (it) {
                is Inet6Address -> hasIPv6Route = true
                is Inet4Address -> {
                  val hostAddress = it.getHostAddress()
                  if (hostAddress != null && "0.0.0.0" != hostAddress) {
                    activeNameServers.add(hostAddress)
                    hasIPv4Route = true
                  }
                }
              }
            }
          }
        }
      }
    }

    // Preference: the first IPv4 server of a network with a default route, then the first one of
    // any other network. Example: network A without a default route lists server X and network B
    // with one lists Y; Y is returned.
    if (activeDefaultNameServers.isNotEmpty()){
      //use DNS with default route
      return activeDefaultNameServers[0]
    }

    if (activeNameServers.isNotEmpty()){
      return activeNameServers[0]
    }

    // Here no IPv4 server was collected, so hasIPv4Route is false and the result is null exactly
    // when some IPv6 server was seen; with no name servers at all the fallback is returned.
    return if (hasIPv6Route && !hasIPv4Route)
      null
    else
      defaultNameServer
  }

  /**
   * True when any route of the link is a default route.
   */
  private fun linkPropertiesHasDefaultRoute(linkProperties: LinkProperties): Boolean {
    for (route in linkProperties.routes) {
      if (route.isDefaultRoute) {
        return true
      }
    }
    return false
  }


  /**
   * The logger goes both to the companion and to the core settings. The user agent carries
   * deviceId plus a suffix when video is supported, and nameServer may be set to null when only
   * IPv6 name servers exist.
   */
  init {

    Companion.logger = logger
    Companion.supportsVideo = supportsVideo

    val lib = MangoSIPLibrary.createLibrary()
    sipLibrary = lib
    sipCore = lib.createCore()

    tonePlayer = TonePlayer(context = this.context)
    codecList = codecs?.toList() ?: createDefaultCodecsList()

    sipCore?.let {
      with (it.settings) {

        isUseTCP = true
        this.logger = logger
        logLevel = 6
        userAgent = "M.TALKER $deviceId${(if (supportsVideo) " VCS" else "")}"
        nameServer = getIpv4NameServer()
      }
    }
  }


  /**
   * The Handler is created on the calling thread, which therefore needs a Looper and receives this
   * handler's events. Adding the same handler again replaces its queue.
   */
  override fun addEventHandler(handler : EventHandler) {

    synchronized(Companion) {
      val newMap = eventHandlers.toMutableMap()

      newMap[handler] = Handler()
      eventHandlers = newMap
    }
  }

  override fun addEventHandler(handler: EventHandler, target: Handler) {

    synchronized(Companion) {
      val newMap = eventHandlers.toMutableMap()

      newMap[handler] = target
      eventHandlers = newMap
    }
  }

  /**
   * removeCallbacksAndMessages(null) clears everything still queued on that Handler, so events
   * posted but not yet delivered are dropped, along with any other messages on it.
   */
  override fun removeEventHandler(handler : EventHandler) {

    synchronized(Companion) {
      val newMap = eventHandlers.toMutableMap()

      val h = newMap.remove(handler)
      h?.removeCallbacksAndMessages(null)
      eventHandlers = newMap
    }
  }


  /**
   * Without an account this reports UNREGISTERED; the two status getters below likewise fall back
   * to 0 and an empty string.
   */
  override val accountState: IAccount.State get() {

    val account = sipAccount
    val state = account?.getState()

    return state ?: IAccount.State.UNREGISTERED
  }

  override val isRegistered: Boolean get() {

    val account = sipAccount
    return account?.getState() == IAccount.State.REGISTERED
  }

  override val registrationStatusCode : Int get() {

    val account = sipAccount
    return account?.getStatusCode() ?: 0
  }

  override val registrationStatusText : String get() {

    val account = sipAccount
    return account?.getStatusText() ?: ""
  }

  /**
   * Once an account exists it returns true without applying the new settings. Core settings are
   * applied before core.start; devices, codecs, tone generator, dial mode and account follow it.
   * An OperationError at any step returns false and leaves the steps already done in place.
   */
  override fun startup(account: String, password: String, settings: Settings): Boolean {

    // syncQueue is rebound on every call, even when startup then returns early.
    syncQueue = Handler()

    val core = sipCore ?: return false

    if (sipAccount != null) {
      return true
    }

    try {

      configureCoreSettings(core, settings)
      core.start()

      checkDevices(core)
      setDialMode(settings.dtmfMode)
      createAccounts(core, account, password, settings)

      // Only handlers registered by now receive onStartup.
      eventHandlers.forEach { (h, queue) -> queue.post { h.onStartup(this) } }

      return true

    } catch (e : OperationError) {
      Log.e(TAG, "Core startup failed", e)
    }
    return false
  }

  /**
   * Keeps the Settings object itself, which later methods edit in place, and copies transport,
   * port, RTP, jitter, DTMF payload, echo cancellation and call-limit values into the core.
   */
  private fun configureCoreSettings(core : ICore, settings: Settings) {

    currentSettings = settings

    with (core.settings) {
      isUseTCP = settings.useTCP
      port = settings.localPort
      portRange = settings.localPortRange
      rtpPort = settings.rtpPort
      rtpPortRange = settings.rtpPortRange
      jitterBuffer = settings.jitterBufferSize
      dtmfPayload = settings.dtmfPayload
      isAecEnabled = settings.enableAEC
      maxCalls = settings.maxCalls
    }
  }

  /**
   * Calls are dropped first while handlers are still attached. Then the account is destroyed and
   * the handler map is swapped for an empty one, so later native events reach nobody; the old map
   * serves only to post onShutdown once the core has stopped. The library is deleted last, and a
   * second shutdown stops after the drop loop because sipLibrary is null.
   */
  override fun shutdown() {

    Log.d(TAG, "#shutdown synchronized")

    // drop all
    for (c in callsCopy()) {
      // Each failure is logged so one bad call does not keep the rest from being dropped.
      try {
        c.drop(0)
      } catch (e : Throwable) {
        Log.e(this::class.nameTag, e.message, e)
      }
    }

    var lib = sipLibrary ?: return

    val core = sipCore
    if (core != null) {

      destroyAccounts()
      val handlers = synchronized(Companion) {
        eventHandlers.also { eventHandlers = mutableMapOf() }
      }

      // clear
      val list = synchronized(callList) {
        // Wrappers are gathered under the lock but deleted outside it; both collections are
        // cleared afterwards.
        DisposableArrayList<Call>(callMap.size()).apply {
          for (index in 0 until callMap.size())
            add(callMap.valueAt(index) as Call)
        }
      }
      list.delete()

      synchronized(callList) {
        callMap.clear()
        callList.clear()
      }

      Log.d(TAG, "#shutdown synchronized 2")
      tonePlayer.reset()

      try {
        core.shutdown()
      } catch (e : OperationError) {
        Log.e(TAG, "Core shutdown failed", e)
      }

      sipCore = null
      handlers.forEach{ (h, queue) -> queue.post { h.onShutdown(this) }}
    }

    lib.delete()

    sipLibrary = null
    Companion.logger = null
  }

  /**
   * Errors are logged, not thrown; without an account nothing happens, and unregister below
   * behaves the same.
   */
  override fun register() {
    try {
       sipAccount?.register()
    } catch (e : OperationError) {
      Log.e(TAG, "can't register account", e)
    }
  }

  override fun unregister() {
    try {
      sipAccount?.unRegister()
    } catch (e : OperationError) {
      Log.e(TAG, "can't unregister account", e)
    }
  }

  /**
   * Needs both core and account. The name server is looked up again, using the fallback when the
   * lookup yields null, before the account is told about the change; any exception is logged.
   */
  override fun handleNetworkChange() {
    sipCore?.let { core ->
      val account = sipAccount
      account?.let {
        try {
          core.updateNameServer(getIpv4NameServer() ?: defaultNameServer)
          account.handleNetworkChange()
        } catch (e: Throwable) {
          Log.e(TAG, "can't handleNetworkChange account", e)
        }
      }
    }
  }

  // changeRegistrationSettings
  override fun changeRegistrationSettings(useTCP: Boolean, outboundProxy: String,
                                          outboundProxyIP : String, localPort: Int, localPortRange: Int) {

    // Does nothing unless both core and account exist. New values go to currentSettings, the
    // account settings and the core transport settings; modify then applies them, and failures are
    // only logged.
    sipCore?.let {core ->
      sipAccount?.let {account ->

        val settings = core.settings
        Log.i(TAG, "#sipcc #portass1 $outboundProxy, tcp=$useTCP, $localPort-$localPortRange")

        currentSettings.apply {
          this.useTCP = useTCP
          this.outboundProxy = outboundProxy
          this.outboundProxyIP = outboundProxyIP
          this.localPort = localPort
          this.localPortRange = localPortRange
        }

        with (account.settings) {

          outboundProxyByName = outboundProxy
          outboundProxyByIP = outboundProxyIP
          isUseTCP = useTCP
        }

        with(settings) {
          isUseTCP = useTCP
          port = localPort
          portRange = localPortRange
        }

        try {
          account.modify()
        } catch (e: Throwable) {
          Log.e(this::class.nameTag, e.message, e)
        }
      }
    }
  }

  @Throws(OperationError::class)
  private fun createAccounts(sipCore: ICore, account : String, password: String, settings: Settings) {
    // An already existing account is logged with the current stack trace, and creation continues.
    if (sipAccount != null) {
      Log.e("assert", "\n${getCurrentStackTrace()}")
    }

    // expected form: user@registrar
    val parts = account.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // "name@host" gives two parts. "a@b@c" gives three and "name@" gives one after the empty tail
    // is dropped; both are rejected without creating an account.
    if (parts.size != 2) {
      Log.e(TAG, "invalid account $account")
      return
    }
    val name = parts[0]
    val registrar = parts[1]

    val acc = sipCore.createAccount()
    with (acc.settings) {
      userName = name
      this.password = password
      this.registrar = registrar
      outboundProxyByName = settings.outboundProxy
      outboundProxyByIP = settings.outboundProxyIP
      displayName = name
      regRetry = 10
      regTimeout = settings.registerTimeoutSeconds
      // Refresh delay is the registration timeout minus the update period, floored at 0: 3600 and
      // 600 give 3000, 60 and 120 give 0.
      regDelayBeforeRefresh = max((settings.registerTimeoutSeconds - settings.registerUpdatePeriodSeconds).toDouble(), 0.0).toInt()
      isSubscriber = false
      isUseSRTP = settings.useSRTP
      isUseTCP = settings.useTCP
      contactParamDevice = settings.contactParamDevice
    }

    // The handler is attached before ensureInstance, and sipAccount is set only after it succeeds,
    // so an OperationError there leaves sipAccount null.
    acc.setEventHandler(accountEventHandler)
    acc.ensureInstance()

    sipAccount = acc
  }

  /**
   * The event handler is detached before delete so account callbacks stop reaching this manager.
   */
  private fun destroyAccounts() {

    val account = sipAccount
    if (account != null) {
      account.setEventHandler(null)
      account.delete()
      sipAccount = null
    }
  }

  /**
   * Walks every media-layer device and sets the gain on each capture device that yields the audio
   * input interface for the given identifier; other devices are skipped. Obtained objects go
   * through deferRelease inside releaseScope, and an OperationError is only logged.
   */
  override fun setMicGain(gain: Double) {

      sipCore?.run core@{
        releaseScope {
          try {
            deferRelease(mediaLayer)?.run layer@{

              val devs = deferRelease(deviceList) as DisposableArrayList<IDevice>

              for (dev in devs) {
                if (!dev.isCapture)
                  continue

                val ai = deferRelease(dev.queryInterface("{89060032-54C7-48E3-A20E-81186FA49430}")) as? IAudioInputDevice ?: continue
                Log.i(
                    TAG,
                    "#media found capture device: name='${dev.name}', isCapture='${dev.isCapture}', isRender=${dev.isRender}, isDefault=${dev.isDefault}"
                )
                Log.i(TAG, "#media changing capture volume[${dev.name}]: from ${ai.volumeLevel} to $gain")
                ai.volumeLevel = gain
              }
            }
          } catch (e: OperationError) {
            Log.e(TAG, "can't get IMediaLayer", e)
          }
        }
      }
  }

  /**
   * Same walk as setMicGain, but over render devices and the audio output interface.
   */
  override fun setSpeakerGain(gain: Double) {

    sipCore?.let {core ->

      releaseScope {
        try {

          val layer = deferRelease(core.mediaLayer) ?: return

          val devs = deferRelease(layer.deviceList) as DisposableArrayList<IDevice>

          for (dev in devs) {

            if (!dev.isRender)
              continue

            val ao = deferRelease(dev.queryInterface("{31170B46-24F9-4948-983B-EC6EBED6CD08}")) as? IAudioOutputDevice ?: continue
            Log.i(TAG, "#media found render device: name='${dev.name}', isCapture='${dev.isCapture}', isRender=${dev.isRender}, isDefault=${dev.isDefault}")
            Log.i(TAG, "#media changing render volume[${dev.name}]: from ${ao.volumeLevel} to $gain")
            ao.volumeLevel = gain
          }
        } catch (e : OperationError) {
          Log.e(TAG, "can't get IMediaLayer", e)
        }
      }
    }
  }

  /**
   * Maps library codec names to priorities from codecList order: each mapped codec takes the
   * current value, 128 first, and disabled codecs are stored as 0.
   */
  private fun createCodecsPriorityMap(): MutableMap<String, Int> {

    var prio = 128

    var dtmp = false
    var supportedCodecsCount = 0
    val codecs = codecList

    val priorityMap = mutableMapOf<String, Int>()
    for (codec in codecs) {

      // Ids outside codecIdMap are skipped and use up no priority step.
      if (codec.id < 0 || codec.id >= codecIdMap.size)
        continue

      val id = codecIdMap[codec.id]
      priorityMap[id] = if (codec.enabled) prio else 0
      --prio

      // The 128th mapped codec brings prio to 0 and throws.
      if (prio == 0)
        throw IllegalStateException("Codec priority underflowed")

      if (codec.enabled) {
        supportedCodecsCount++

        if (id == codecIdMap[3/*opus*/])
          dtmp = true
      }
    }

    // dtmp is set when opus is enabled. If opus is the only enabled codec and allowOpusOnly is
    // false, PCMA gets the next lower priority, overriding a stored 0. Default list: opus 128,
    // PCMA 0, G729 0, prio ends at 125, so PCMA becomes 125.
    if (dtmp && supportedCodecsCount < 2 && !currentSettings.allowOpusOnly) {

      priorityMap[codecIdMap[1/*pcma*/]] = prio
      Log.w(TAG, "#createCodecsPriorityMap insert PCMA")

    } else
      Log.w(TAG, "#createCodecsPriorityMap count=$supportedCodecsCount")

    return priorityMap
  }

  /**
   * Library codecs are matched on the name up to the first '/', so "PCMA/8000" looks up "PCMA";
   * names absent from the map get 0. Opus codecs also receive currentSettings.opus as parameter 1.
   */
  private fun configureCodecs(ml : IMediaLayer) {
    releaseScope {

      val codecPriorities = createCodecsPriorityMap()

      try {
        val codecs = deferRelease(ml.codecList) as DisposableArrayList<ICodec>

        for (codec in codecs) {

          val name = codec.name
          val id = name.substringBefore('/')

          val priority = codecPriorities[id] ?: 0
          val old = codec.priority

          codec.priority = priority
          Log.i(TAG, "#configureCodecs found codec: name='$name', description='${codec.description}', priority was: $old now: $priority")

          if (name.startsWith("opus"))
            codec.setParam(1, currentSettings.opus)
        }

      } catch (e: OperationError) {
        Log.e(TAG, "#configureCodecs failed to apply codecs", e)
      }
    }
  }

  /**
   * Codecs are configured first. Each render device yielding the output interface then hands its
   * tone generator to tonePlayer, so with several such devices the last one in the list is kept.
   */
  private fun checkDevices(core : ICore) {

    releaseScope {
      try {
        val layer = deferRelease(core.mediaLayer) ?: return

        configureCodecs(layer)

        val devs = deferRelease(layer.deviceList) as DisposableArrayList<IDevice>

        for (dev in devs) {

          Log.i(TAG, "#media found device: name='${dev.name}', isCapture='${dev.isCapture}', isRender=${dev.isRender}, isDefault=${dev.isDefault}")
          if (!dev.isRender)
            continue

          val ao = deferRelease(dev.queryInterface("{31170B46-24F9-4948-983B-EC6EBED6CD08}")) as? IAudioOutputDevice ?: continue
          val toneGen = ao.queryInterface("{83AFF66D-9874-4272-B2A3-4101F65E5A33}") as IToneGenerator
          tonePlayer.setToneGenerator(toneGen)
        }
      } catch (e: OperationError) {
        Log.e(TAG, "can't get IMediaLayer", e)
      }
    }
  }

  override val sipCodecs: List<ICallManager.SipCodec> get() = codecList

  /**
   * Settings and list are stored even without a core and then apply at the next startup through
   * checkDevices; with a core the codecs are reconfigured at once.
   */
  override fun configureSipCodecs(codecs : List<ICallManager.SipCodec>,
                                  allowOpusOnly: Boolean, opusSettings : OpusSettings) {
    releaseScope {

      currentSettings.allowOpusOnly = allowOpusOnly
      currentSettings.opus = opusSettings
      codecList = codecs.toList()

      val core = sipCore ?: return

      try {
        val layer = deferRelease(core.mediaLayer) ?: return
        configureCodecs(layer)

      } catch (e: OperationError) {
        Log.e(TAG, "failed to configure codecs", e)
      }
    }
  }

  /**
   * Telephone events are enabled only for RFC2833; every other mode disables them.
   */
  override fun setDialMode(dialMode : ICall.DialMode) {

    sipCore?.let {core ->
      core.enableTelephoneEvents(dialMode == ICall.DialMode.RFC2833)
    }
  }

  // call
  private fun callByReference(callRef : Long): Call? =
    synchronized(callList) { callMap.get(callRef) }


  @Synchronized
  private fun createCallFromReference(callRef : Long, ignoreDublicates: Boolean) : Call? {

    val account = sipAccount ?: return null

    val existing = callByReference(callRef)
    if (existing != null)
      return existing

    // addRef is called on the new wrapper; when it is then rejected as a duplicate or ignored,
    // delete is called on it.
    val call = Call(callRef, account)
    call.addRef()
    call.setEventHandler(callEventHandler)

    // A duplicate is a new reference whose callID equals an active call's; the wrapper is deleted
    // and null returned, and the make methods then drop the native call.
    if (ignoreDublicates) {

      val contextId = call.callID
      for (active in callsCopy()) {

        // ignore copies
        if (active.callID == contextId) {

          call.delete()
          return null
        }
      }
    }

    val ctxId = call.switchCallContext
    if (incomingCallsToIgnore.contains(ctxId)) {

      Log.i(TAG, "ignored (flip ignore-list)")
      try {
        incomingCallsToIgnore.remove(ctxId)
        call.delete()

      } catch (e : Throwable) {
        Log.e(this::class.nameTag, e.message, e)
      }
      return null
    }

    synchronized(callList) {

      // The end tone is cleared when the first call arrives on an empty list.
      if (callList.isEmpty())
        tonePlayer.setOnEndTone(null)

      callMap.put(callRef, call)
      callList.add(call)
    }

    Log.d(TAG, "#callFromReference synchronized")

    // A telephony call in progress rejects any new call, outbound included, while isBusy rejects
    // only inbound ones. Either way the call stays registered and handlers still get
    // onActiveCallAdded.
    if (isDeviceInCall()) {

      Log.i(TAG, "#dropBusy CALL_STATE_OFFHOOK or CALL_STATE_RINGING : true")
      call.dropBusy()
    }

    if (isBusy && call.direction == ICall.Direction.INBOUND) {
      Log.i(TAG, "#dropBusy isBusy")
      call.dropBusy()
    }

    eventHandlers.forEach { (h, queue) -> queue.post { h.onActiveCallAdded(call) }}

    return call
  }

  // native pointer of the reference, 0 if it is not backed by a native object
  private val IReference.nativePtr: Long
    get() = (this as? Reference)?.getPthis() ?: 0L


  /**
   * Returns null without an account. If createCallFromReference rejects the call, the native call
   * is dropped and null returned; otherwise releaseNow takes the temporary reference and the
   * wrapper is returned. OperationError is logged and rethrown.
   */
  @Throws(OperationError::class)
  override fun makeCall(number : String) : ICall? {

    return releaseScope {

      val account = sipAccount ?: return null

      try {
        val callRef = deferRelease(account.makeCall(callEventHandler, number, false))
        val call = createCallFromReference(callRef.nativePtr, true)

        if (call == null) {
          callRef.drop(0)
          return null
        }

        releaseNow(callRef)

        call.setEventHandler(callEventHandler)
        call

      } catch (e: OperationError) {
        Log.e(TAG, "can't make call", e)
        throw e
      }
    }
  }

  /**
   * Same flow as makeCall, using a conference call with optional participant and conference ids.
   */
  @Throws(OperationError::class)
  override fun makeVideoCall(number : String, participantUUID : String?, internalConferenceId: String?) : ICall? {

    return releaseScope {

      val account = sipAccount ?: return null

      try {
        val callRef = deferRelease(account.makeConferenceCall(callEventHandler, number, participantUUID, internalConferenceId))
        val call = createCallFromReference(callRef.nativePtr, true)

        if (call == null) {
          callRef.drop(0)
          return null
        }

        releaseNow(callRef)

        call.setEventHandler(callEventHandler)
        call

      } catch (e: OperationError) {
        Log.e(TAG, "can't make video call", e)
        throw e
      }
    }
  }

  /**
   * Same flow for the consultation call of a transfer; a null result from the call's setupTransfer
   * returns null.
   */
  @Throws(OperationError::class)
  override fun setupTransfer(call : ICall, targetNumber: String): ICall? {

    return releaseScope {

      try {
        val trn = deferRelease(call.setupTransfer(targetNumber, callEventHandler)) as ICall? ?: return null
        val t = createCallFromReference(trn.nativePtr, true)

        if (t == null) {
          trn.drop(0)
          return null
        }

        releaseNow(trn)
        t.setEventHandler(callEventHandler)
        t

      } catch (e: OperationError) {
        Log.e(TAG, "can't make call for transferring", e)
        throw e
      }
    }
  }

  override fun checkPendingInvite(contextId: String, callId: String) {
    sipAccount?.checkPendingInvite(contextId, callId)
  }

  /**
   * Copies under the lock so callers can iterate, and call into calls or handlers, without holding
   * it.
   */
  private fun callsCopy(): List<Call> {

    var calls : List<Call>
    synchronized(callList) {
       calls = callList.toList() // make copy
    }
    return calls
  }


  /**
   * A snapshot: calls added or removed later do not appear in it.
   */
  override val activeCalls : List<ICall> get()
  {
    val calls : List<ICall>
    calls = callsCopy() // make copy

    return calls
  }

  override val activeCallCount: Int get() = synchronized(callList) {
    callList.size
  }


  /**
   * Returns the first call whose callID matches, found by a linear scan of a snapshot.
   */
  override fun callById(callId: String): ICall? {

    Log.d(TAG, "#callById synchronized")

    for (c in callsCopy()) {
      if (c.callID == callId)
        return c
    }
    return null
  }


  /**
   * Before Android R the call state is read without a permission check; from R on it needs
   * READ_PHONE_STATE and otherwise reports false. Any state except idle, ringing included, counts
   * as in call.
   */
  private fun isDeviceInCall(): Boolean {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

      val sm = context.getSystemService(Context.TELEPHONY_SERVICE)

      val telephoneManager = sm as? TelephonyManager ?: return false
      return telephoneManager.callState != TelephonyManager.CALL_STATE_IDLE
    }
    return false
  }

  /**
   * The last argument is true when the app is in the background or the screen is not interactive.
   */
  private fun playCallStateTone(call : Call?) {
    tonePlayer.playCallStateTone(call, this.callsCopy(), !isForeground || !context.isScreenInteractive())
  }

  /**
   * Audio connects only for non-video calls with no pending hold and not in HOLD, and each
   * direction only when the call reports it active; failures are logged. The tone plays in every
   * case.
   */
  private fun activateAudio(call: Call) {

    if (!call.isVideoConf && !call.isPendingHold()) {

      Log.d(TAG, "#activateAudio")
      if (call.isAudioTxActive && call.state != ICall.State.HOLD) {
        try {
          call.connectAudioInput()

        } catch (e: OperationError) {
          Log.e(TAG, "activateAudioTx failed - " + e.message)
        }
      }

      if (call.isAudioRxActive && call.state != ICall.State.HOLD) {
        try {
          call.connectAudioOutput()

        } catch (e: OperationError) {
          Log.e(TAG, "activateAudioRx failed - " + e.message)
        }
      }
    }
    playCallStateTone(call)
  }

  /**
   * Unlike activateAudio it ignores hold state: any non-video call disconnects each active
   * direction.
   */
  private fun deactivateAudio(call: Call) {

    if (!call.isVideoConf) {

      Log.d(TAG, "#deactivateAudio")
      if (call.isAudioTxActive) {
        try {
          call.disconnectAudioInput()
          Log.v(TAG, "deactivatedTx")

        } catch (e: OperationError) {
          Log.e(TAG, "activateTx failed - " + e.message)
        }
      }

      if (call.isAudioRxActive) {
        try {
          call.disconnectAudioOutput()
          Log.v(TAG, "deactivatedRx")

        } catch (e: OperationError) {
          Log.e(TAG, "deactivateRx failed - " + e.message)
        }
      }
    }
  }

  /**
   * Shares the instance monitor with createCallFromReference, which removes the id once a matching
   * call arrives.
   */
  @Synchronized
  override fun ignoreNextIncomingContextId(contextId: String) {
    incomingCallsToIgnore.add(contextId)
  }
}
