/*
 * Shows the in-call screen: it hosts either the incoming-call or the ongoing-call fragment, plus a
 * call-quality fragment, all driven by the shared ActiveCallStorage. Storage events, onCreate and
 * onResumeFragments all funnel into configureUI, which finishes the task once no call remains and
 * otherwise picks the fragment and syncs the quality indicator. onCreate can exit early, either
 * for a silenced fullscreen launch on a locked screen or when there is no call and the activity is
 * the task root. The call listener lives from onCreate to onDestroy, while the name and audio
 * listeners live only between onResumeFragments and onPause.
 */
package com.pelmebex.talker.main.details.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityCallBinding
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.NavigationItem
import ellevio.api.mySipDomain
import ellevio.audio2.AudioMediator
import ellevio.classes.ConnectionQuality
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.Call
import ellevio.messenger.CallStates
import ellevio.messenger.ChatStorage
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.FullName
import ellevio.messenger.MsgKind
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.notifications.notificationCenter
import ellevio.push.PushService
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.CallPermissionsDialog
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.utils.TAG
import ellevio.utils.addOnBackPressed
import ellevio.utils.async
import ellevio.utils.commitWhenResumed
import ellevio.utils.extractNormalizedPhoneOrSip
import ellevio.utils.hideKeyboard
import ellevio.utils.isPhoneNumber
import ellevio.utils.isTablet
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiThread
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Besides hosting fragments, it implements CallActivityViewModel, which covers metric reporting,
 * conference-room lookup, quality display and opening a chat for a call.
 */
class CallActivity : AppCompatActivity(),
    CallActivityViewModel {

    // Для метрики нужно запоминать, что уже отправлено.
    // Записывается id звонка.
    private val reportedHideIncomingCalls: MutableSet<String> = mutableSetOf()

    /**
     * Caches lookups by the raw number, misses included, so storage is queried at most once per
     * number for the life of this activity.
     */
    private val conferenceRoomMap: MutableMap<String, ConferenceRoom> = mutableMapOf()
    /**
     * A sentinel is needed because a null from the map already means "not looked up yet", while
     * this value means "looked up, nothing found".
     */
    private val NO_CONFERENCE_ROOM: ConferenceRoom = // Для отметки пустого значения в conferenceRoomMap
        ConferenceRoom(
            "", FullName.EMPTY, "", 0, null,
            ConferenceRoom.UsageStrategy.EMPLOYEES, ConferenceRoom.AuthStrategy.NONE, null
        )
    private val activeCalls: ActiveCallStorage = injekt.get()
    private val contactNameResolver: AggregatedBook = injekt.get()
    private val conferenceRoomStorage: ConferenceRoomStorage = injekt.get()
    private val chatStorage: ChatStorage = injekt.get()
    private val roster: RosterStorage = injekt.get()
    private val audioMediator: AudioMediator = injekt.get()

    /**
     * This is read anew from storage on each access, so methods copy it into a local before null
     * checks and branching.
     */
    private val activeCall get() = activeCalls.current
    private val hasMultipleCalls get() = activeCalls.count > 1

    private lateinit var binding: ActivityCallBinding
    private lateinit var qualityFragment: CallQualityFragment
    private var ongoingCallFragment: CallFragment? = null
    private var incomingCallFragment: IncomingCallFragment? = null
    private var activeFragment: Fragment? = null

    /**
     * Wall-clock milliseconds set in onCreate; onStop measures how long the screen was shown from
     * this.
     */
    private var startedAt: Long = 0

    /**
     * Registered in onCreate and removed in onDestroy, so it also fires while paused; every event
     * except duration ticks re-runs configureUI.
     */
    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallsReordered() = configureUI()
        override fun onCallDurationChanged(call: Call) {}
        override fun onCallCreated(call: Call, requestId: Int?) {
            configureUI()
            CallPermissionsDialog.canAnswerCall(this@CallActivity, false)
        }

        override fun onCallStatusChanged(old: Call, new: Call) {
            // When the only call ends, the screen is left as is here, and reconfiguring (which
            // finishes the task once storage is empty) is left to onCallEnded.
            if (new.isEnded() && !hasMultipleCalls)
                return
            configureUI()
        }

        override fun onCallEnded(callId: String, notificationId: String) = configureUI()
    }

    /**
     * Any contact name change refreshes whichever call fragments exist, shown or not.
     */
    private val contactNameResolverListener = AggregatedBook.Listener { _, _ -> updateUiNames() }

    /**
     * Keeps the hardware volume keys bound to whichever audio stream the mediator currently
     * selects.
     */
    private val audioMediatorListener = object : AudioMediator.Listener {
        override fun onVolumeControlStreamChanged(stream: Int) {
            volumeControlStream = stream
        }
    }

	override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "#onCreate")

		super.onCreate(savedInstanceState)

        startedAt = System.currentTimeMillis()

        binding = ActivityCallBinding.inflate(layoutInflater)

        setContentView(binding.root)

        enableEdgeToEdge(
            statusBarStyle = StatusStyle.dark,
            navigationBarStyle = NavigationStyle.transparentOnDark,
        )

        qualityFragment = supportFragmentManager.findFragmentById(R.id.callQuality)
                as CallQualityFragment

        // The tag passed to intent(); it is empty when the extra is missing and is used only for
        // logging.
        val logKey = intent?.getStringExtra(ARG_LOG_TAG).orEmpty()
        Log.i(TAG, "#onCreate $logKey")
        val currentCall: Call? = activeCall

        val fullScreenIntent = intent?.getBooleanExtra(ARG_FULLSCREEN, false) ?: false

		// A fullscreen launch for a silenced call on a locked screen is dropped once, and the call
		// id is remembered. For example, if call "A" is silenced, the first launch stores "A" and
		// closes, and the next launch passes because callId equals doNotIgnoreCall.
		if (fullScreenIntent &&
            currentCall != null &&
            currentCall.isSilenced &&
            currentCall.callId != doNotIgnoreCall
        ) {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            val isLocked = km.isKeyguardLocked
            if (isLocked) {
                doNotIgnoreCall = currentCall.callId
                Log.w(TAG, "#onCreate $logKey ignore silenced call $doNotIgnoreCall")
                // Calls the superclass version directly, skipping this class's override that may
                // start MainActivity.
                super.finishAndRemoveTask()
                return
            }
        }

        // Если звонка нет и CallActivity является корневой, открываем список звонков в MainActivity.
		if (currentCall == null && isTaskRoot) {
            val mainIntent = MainActivity.intent(this, NavigationItem.NAVIGATION_RECENT_CALLS)
            startActivity(mainIntent)
            super.finishAndRemoveTask()
            return
		}

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
		}

        // The flags and the mask are identical, so exactly these bits are set: show over the
        // keyguard, turn the screen on, keep it on, and let outside touches reach windows behind.
        @Suppress("DEPRECATION")
        window.setFlags(
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		)

		addOnBackPressed { backPressed() }

		// Registered only after the early exits, and configureUI may still finish at once if the
		// call vanished meanwhile.
		activeCalls.addListener(callsEventsHandler)

		configureUI()
	}

    override fun onDestroy() {
        activeCalls.removeListener(callsEventsHandler)
        super.onDestroy()
    }

	/**
	 * Re-running configureUI on each resume applies changes missed while paused, since fragment
	 * commits depend on the lifecycle.
	 */
	override fun onResumeFragments() {
        Log.d(TAG, "#onResumeFragments")

		super.onResumeFragments()

		binding.fragmentContainer.hideKeyboard()
		// The stream is synced before the listener is added, so a change that arrives in between
		// is not lost.
		volumeControlStream = audioMediator.volumeControlStream
		audioMediator.addListener(audioMediatorListener)
		contactNameResolver.addListener(contactNameResolverListener)

        configureUI()

        val currentCall = activeCall
        if (currentCall != null && !currentCall.isEnded())
            CallPermissionsDialog.canAnswerCall(this@CallActivity, false)
	}

    override fun onPause() {
        Log.d(TAG, "#onPause")

        super.onPause()
        contactNameResolver.removeListener(contactNameResolverListener)
        audioMediator.removeListener(audioMediatorListener)
    }

    // Отключаем шум уведомления звонка, если activity была показана дольше секунды.
    override fun onStop() {
        Log.d(TAG, "#onStop")

        // The 1000 ms threshold means a stop after 400 ms keeps the notification noise, while a
        // stop after 1500 ms silences it.
        if (System.currentTimeMillis() - startedAt > 1000)
            notificationCenter.callNotificationsList.asyncTurnOffNotificationNoise()
        super.onStop()
    }

	/**
	 * Back never finishes the activity: it either hides the quality panel bound to a call or
	 * brings up MainActivity, leaving the call screen in its task.
	 */
	private fun backPressed() {
		notificationCenter.callNotificationsList.asyncTurnOffNotificationNoise()

        if (qualityFragment.callId != "")
            qualityFragment.hideQuality(ConnectionQuality.Scope.PING_SCOPE_CALL)
        else
            startActivity(MainActivity.intent(this))
	}

    /**
     * When resumed, MainActivity is started before the task is removed so the user stays in the
     * app; in earlier states only the task is removed.
     */
    override fun finishAndRemoveTask() { with(lifecycle) {
        if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val mainIntent = MainActivity.intent(this@CallActivity)
            startActivity(mainIntent)
        }
        super.finishAndRemoveTask()
    } }

    private fun switchToFragment(newFragment: Fragment) {
        // The identity check keeps configureUI, which runs often, from committing the same
        // fragment again.
        if (activeFragment == newFragment)
            return
        activeFragment = newFragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, newFragment)
            .commitWhenResumed(lifecycle)
    }

    /**
     * The fragment is created once and reused, which is what lets the identity check in
     * switchToFragment skip repeat transactions.
     */
    private fun switchToIncomingCall() {
        val fragment = incomingCallFragment ?: IncomingCallFragment()
            .also {
                incomingCallFragment = it
            }
        switchToFragment(fragment)
    }

    private fun switchToOngoingCall() {
        val fragment = ongoingCallFragment ?: CallFragment()
            .also {
                ongoingCallFragment = it
            }
        switchToFragment(fragment)
    }

	private fun configureUI() {
        // The quality indicator is hidden before finishing, since configureCallQuality hides it
        // when there is no call.
        if (activeCall == null) {
            configureCallQuality()
            finishAndRemoveTask()
            return
        }

        // Phones are locked to portrait, while tablets keep their current orientation.
        if (!isTablet(this))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A pending incoming call takes priority, so the incoming screen replaces the ongoing one
        // even while another call is active.
        if (activeCalls.firstIncoming != null)
            switchToIncomingCall()
        else
            switchToOngoingCall()

        configureCallQuality()
	}

    //#region CallActivityViewModel members
    override fun reportHideIncomingCall(callId: String, appeared: Long, hideReason: String) {
        // Each call id is reported at most once per activity instance, however many times its
        // screen is hidden.
        if (callId in reportedHideIncomingCalls)
            return

        reportedHideIncomingCalls += callId

        // The time is integer-divided by 100, so a difference of 2350 gives 23; appeared must come
        // from the same clock as Clock.utc().
        val parameters = mutableMapOf<String, Any>(
            "incomingCallScreenTime" to (Clock.utc() - appeared)/100,
            "hideIncomingCallScreenType" to hideReason
        )
        // The push metrics are merged in, and any duplicate key overwrites the value set above.
        parameters += PushService.metricsForHideIncomingCall(callId, appeared)
        Metrica.reportEvent(
            Metrica.Events.HIDE_INCOMING_CALL_SCREEN,
            parameters
        )
    }

    private fun updateUiNames() {
        ongoingCallFragment?.updateUiState()
        incomingCallFragment?.updateUiState()
    }

    /**
     * With no call or an ended call, quality is hidden. Before connecting, it is shown without an
     * id if a call is already bound. When connected under a new id, it is rebound. If nothing is
     * bound, nothing changes here.
     */
    private fun configureCallQuality() {
        val currentCall = activeCall ?: return qualityFragment.hideQuality(ConnectionQuality.Scope.PING_SCOPE_CALL)

        if (!currentCall.isEnded()) {
            // While the call is still connecting, quality is shown without a call id, as
            // showQuality also does for unconnected calls.
            if (qualityFragment.callId != "" && currentCall.status.state != CallStates.CONNECTED)
                return qualityFragment.showQuality(ConnectionQuality.Scope.PING_SCOPE_CALL)

            // Когда к текущему звонку подключается новый, то нужно обновить ID звонка.
            if (qualityFragment.callId != "" && currentCall.callId != qualityFragment.callId) {
                qualityFragment.showQuality(ConnectionQuality.Scope.PING_SCOPE_CALL, currentCall.callId)
            }
        } else {
            qualityFragment.hideQuality(ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
    }

    override fun conferenceRoomByNumber(
        number: String
    ): ConferenceRoom? =
        conferenceRoomMap[number].let {
            val conferenceRoom = if (it != null) {
                if (it == NO_CONFERENCE_ROOM) null else it
            } else {
                // The cache key keeps the full number, while storage is queried with every
                // occurrence of mySipDomain removed.
                conferenceRoomStorage.getByNumber(number.replace(mySipDomain, ""))
                    .also { conferenceRoom ->
                        conferenceRoomMap[number] = conferenceRoom ?: NO_CONFERENCE_ROOM
                    }
            }
            conferenceRoom
        }

    override fun showQuality(call: Call?) {
        // A call id is passed only for a connected call; otherwise the panel opens without binding
        // to one.
        if (call != null && call.status.state == CallStates.CONNECTED)
            qualityFragment.showQuality(ConnectionQuality.Scope.PING_SCOPE_CALL, call.callId)
        else
            qualityFragment.showQuality(ConnectionQuality.Scope.PING_SCOPE_CALL)
    }

    override fun openChat(call: Call) {
        val remote = call.remoteContact
        val contextId = call.contextId.toLongOrNull()

        // The contact is looked up off the main thread, and the chat choice and navigation run on
        // the UI thread.
        async {
            val contact = contactNameResolver.find(
                remote.number,
                contextId,
                AggregatedContact.defaultBy(remote.number),
                true
            )

            uiThread {
                var account = contact.account.takeIfNotEmpty()
                // The contact's own account is used only when a chat for it already exists.
                if (account != null && chatStorage.get(account) == null)
                    account = null

                if (account == null) {
                    // The roster fallback needs FLAG_CANCHAT set in the entry's flags; a missing
                    // entry or null flags gives no account.
                    if (contact.type != AggregatedContact.AggregatedType.ROSTER) account = null
                    else account =
                        if (roster.get(contact.account)?.flags?.and(RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT) contact.account.takeIf { it.isNotEmpty() }
                        else null
                }

                if (account != null) {
                    MainActivity.openChat(this@CallActivity, account)
                } else {
                    // With no usable account, a phone number opens an SMS draft and any other
                    // address opens an external chat.
                    val useNumber = remote.number.extractNormalizedPhoneOrSip()
                    if (isPhoneNumber(useNumber)) {
                        MainActivity.openChatWithDraft(this@CallActivity, null, MsgKind.SMS, "", useNumber)
                    } else {
                        MainActivity.openExternalChat(this@CallActivity, useNumber)
                    }
                }
            }
        }
    }
    //#endregion

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys silence the ringing noise but still go through to the headset check and to
        // super, so the volume also changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            notificationCenter.callNotificationsList.asyncTurnOffNotificationNoise()

        // Keys consumed by HeadsetButtonListener stop here and never reach the default handling.
        if (HeadsetButtonListener.onKeyDown(keyCode, event))
            return true

        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val ARG_FULLSCREEN = "fullscreen_intent"
        private const val ARG_LOG_TAG = "logKey"

        /**
         * NEW_TASK allows starting from a non-activity context, and REORDER_TO_FRONT brings an
         * existing instance forward instead of stacking a second one.
         */
        fun intent(context: Context, tag: String) =
            Intent(context, CallActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                .putExtra(ARG_LOG_TAG, tag)

        /**
         * This lives in the companion, so it survives activity recreation; it holds only one call
         * id, and each new skip replaces the previous one.
         */
        private var doNotIgnoreCall: String = ""
    }
}
