/*
 * Runs the screen for one video conference. It reads join parameters from an intent, checks the
 * camera and microphone permissions (and Bluetooth from Android 12), then joins a conference or
 * reattaches to the active one, wrapping the call in a VideoCallViewModel. The model calls back
 * through modelListener, which feeds the participant grid adapter, the pinned primary video and
 * the toolbars. Button and menu actions go the other way and change properties on the call.
 * Audio-device and unread-chat listeners live from onResume to onStop, a self-rescheduling
 * runnable keeps the duration label current, and picture-in-picture parameters are rebuilt after
 * state changes so the mic action matches the call.
 */
package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityVideoCallBinding
import com.pelmebex.talker.main.MainActivity
import kotlinx.serialization.builtins.nullable
import org.webrtc.RendererCommon.ScalingType
import ru.ok.android.webrtc.videotracks.VideoTrackType
import ellevio.audio2.AudioMediator
import ellevio.audio2.AudioUiHelper
import ellevio.audio2.devices.AudioDevices
import ellevio.classes.VideoCallForegroundService
import ellevio.config.BuildType
import ellevio.errors.VideoCallsApiException
import ellevio.errors.uiString
import ellevio.mango.Threads.Threads
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.ParticipantRole
import ellevio.mango.vkcalls.VideoCall
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VksAccount
import ellevio.messenger.Avatars
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatStorage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Statistics
import ellevio.messenger.VideoSessionMessage
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.serialization.serializer
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.PopupNotifications
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.matchParent
import ellevio.utils.CoroutineOperation
import ellevio.utils.StartActivityForResult
import ellevio.utils.TAG
import ellevio.utils.TransitiveBoolean
import ellevio.utils.alertMissingPermissions
import ellevio.utils.configureBackNavigation
import ellevio.utils.dismissKeyguard
import ellevio.utils.dpToPx
import ellevio.utils.generateUniqueInt
import ellevio.utils.getColorValue
import ellevio.utils.getNameTag
import ellevio.utils.getStringValue
import ellevio.utils.isInternetAvailable
import ellevio.utils.isTablet
import ellevio.utils.keepScreenActive
import ellevio.utils.launchOnMain
import ellevio.utils.postDebounced
import ellevio.utils.takeIfNotEmpty
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Holds at most one call at a time through model, which only setCall and setModel replace; most UI
 * methods read model afresh and do nothing when it is null.
 */
class VideoCallActivity : AppCompatActivity() {

    // publics

    companion object {

        /**
         * The parameters travel as a serialized string under EXTRA_CONF_PARAMS. handleIntent
         * decodes them, both for the launch intent and for intents delivered later through the
         * new-intent listener; the join itself starts on the next onResume.
         */
        fun intentToJoinCall(context: Context, joinTo: JoinParameters): Intent {
            return Intent(context, VideoCallActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                .putExtra(EXTRA_CONF_PARAMS, serializer.encodeToString(JoinParameters.serializer(), joinTo))
        }

        /**
         * The same key is used by intentToJoinCall to write the extra and by handleIntent to read
         * it, so both sides must stay in step.
         */
        private const val EXTRA_CONF_PARAMS = "arg1"

        /**
         * Display time in milliseconds shared by every popup this activity adds for recording
         * events.
         */
        const val POPUP_DEFAULT_TIMEOUT = 5_000L
        /**
         * Each id is generated once when the companion initializes, so the same recording popup
         * can later be replaced or dismissed by id, as onRecordStateChange does when recording
         * stops.
         */
        val POPUP_RECORD_STARTED_ID = generateUniqueInt()
        val POPUP_RECORD_STOPPED_ID = generateUniqueInt()
        val POPUP_RECORD_FAILED_ID = generateUniqueInt()
    }

    // injections

    private val avatars = Injekt.get<Avatars>()
    private val videoCalls = Injekt.get<VideoCalls>()
    /**
     * onResume registers audioMediatorListener here and copies its volume control stream; onStop
     * removes the listener.
     */
    internal val audioMediator = Injekt.get<AudioMediator>()
    private val statistics = Injekt.get<Statistics>()
    private val calls = Injekt.get<CallsRepository.MediatorRepository>()
    /**
     * Unlike the injections above, threads and chatStorage are resolved again on every access.
     */
    private val threads: Threads get() = Injekt.get()
    private val chatStorage: ChatStorage get() = Injekt.get()
    private val chatVideoSessions = Injekt.get<ChatVideoSessions>()

    // views

    private val popupNotifications: PopupNotifications = PopupNotifications()
    /**
     * Bound in onCreate; the view-touching methods below all assume that has already happened.
     */
    private lateinit var views: ActivityVideoCallBinding
    /**
     * Set through the alert callback in onRequestPermissionsResult; while it is non-null,
     * handleJoinTo does not start another permission check on resume.
     */
    private var permissionsDialog: AlertDialog? = null

    // logic

    private var fullScreen: Boolean = false
    /**
     * Runs the join coroutine; cancelJoin cancels it and installs a fresh operation so a later
     * join can still launch.
     */
    private var pendingRequest = CoroutineOperation()
    /**
     * Holds pending join parameters from handleIntent until the join coroutine clears it; while
     * set, updateCallState draws the mic and camera buttons from its options.
     */
    private var joinTo: JoinParameters? = null
    /**
     * Wrapper around the current call, null when there is none; only setModel assigns it.
     */
    internal var model: VideoCallViewModel? = null
        private set
    /**
     * Both report false or null when no model exists, so callers need no null check on model.
     */
    internal val modelSharingScreen: Boolean get() = model?.call?.isScreenSharing ?: false
    internal val modelViewMode: ViewMode? get() = model?.viewMode

    // configuration

    private val permissions: Array<String> =
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    /**
                     * BLUETOOTH_CONNECT exists as a runtime permission only from Android 12 (S),
                     * so it is requested only there.
                     */
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
                else
                    emptyArray()

    /**
     * Only these two permissions block the call; a missing Bluetooth permission is filtered out in
     * onRequestPermissionsResult and the join goes ahead.
     */
    private val mandatoryPermissions: Set<String> =
        setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkPermissions.
     */
    private val permissionsRequest: Int = 1

    /**
     * Created with the activity; changeScreenSharing calls it inside a coroutine to await the
     * screen-capture consent result.
     */
    private val startActivityForResult = StartActivityForResult(this)

    /**
     * The same tag shows the menu dialog in showMenu and finds it again in updateMenu.
     */
    private val menuFragmenTag: String = getNameTag(VideoCallMenuDialog::class)

    // methods

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "#onCreate")
        super.onCreate(savedInstanceState)

        // Keeps the screen awake while this activity exists.
        keepScreenActive(true)

        views = ActivityVideoCallBinding.inflate(layoutInflater)
        setContentView(views.root)

        // navigation
        adjustActivityInsets(
            statusBarStyle = StatusStyle.light,
            topBound = views.toolbar,
            bottomBound = views.bottomToolbar,
            navigationBarStyle = NavigationStyle.transparent
        )
        // Back first tries picture-in-picture on Android 8 and above; when that is unavailable or
        // refused, it opens MainActivity without finishing this activity.
        configureBackNavigation(views.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val isPictureInPicture =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        enterPictureInPictureMode(pictureInPictureParams())
                    else
                        false
                Log.d(TAG, "#onBack, pip=$isPictureInPicture")
                if (!isPictureInPicture) {
                    startActivity(MainActivity.intent(this@VideoCallActivity))
                }
            }
        })

        // The toolbar's own title is blanked because a separate title view shows the text, which
        // updateTitle may replace with the session topic.
        views.toolbar.title = ""
        views.title.setText(R.string.videocall_title)
        updateTitle()

        views.grid.layoutManager = gridLayoutManager
        views.grid.adapter = adapter
        // No item animator, so the diffs dispatched in onGridItemsChanged apply without change
        // animations.
        views.grid.itemAnimator = null

        // listeners
        views.drop.setOnClickListener { _ ->
            dropCall()
            // Finishing is posted, so it runs after this click handler returns, once hangup and
            // join cancellation have been requested.
            views.drop.post { finishAndRemoveTask() }
        }
        views.menu.setOnClickListener { _ -> showMenu() }
        views.badgeUnread.setOnClickListener { _ -> showMenu() }
        views.muteMic.setOnClickListener { _ -> toggleMic() }
        views.muteCamera.setOnClickListener { _ -> toggleCamera() }
        views.handUp.setOnClickListener { _ -> toggleHandUp() }
        // The toast stack gets a participant delegate here; modelListener.requireToasts hands this
        // view to the model only while resumed.
        views.toasts.delegate = ParticipantToastDelegate(
            context = this,
            avatars = avatars
        )

        // join
        handleIntent(this@VideoCallActivity.intent)
        // Clearing the intent means later reads of intent no longer see the join extra; further
        // intents reach handleIntent only through the listener below.
        setIntent(null)
        addOnNewIntentListener { handleIntent(it) }

        // Draws the buttons and layout before any model exists; handleJoinTo in onResume brings in
        // the call.
        updateCallState()

        updateLayout()
    }

    override fun onDestroy() {
        Log.d(TAG, "#onDestroy")
        // If a model exists, setCall(null) routes to setModel, which releases it and detaches the
        // adapter delegate; with no model, nothing changes.
        setCall(null)
        super.onDestroy()
    }

    /**
     * An absent or empty extra gives null, and so does a decoding failure, which is logged. A null
     * result makes handleJoinTo attach to the active call instead of joining.
     */
    private fun handleIntent(action: Intent?) {
        joinTo = try {
            action?.getStringExtra(EXTRA_CONF_PARAMS)?.takeIf { it.isNotEmpty() }
                ?.let { serializer.decodeFromString(JoinParameters.serializer().nullable, it) }
        } catch (e: Exception) {
            Log.w(JoinParameters::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
        Log.d(TAG, "#handleIntent joinTo: $joinTo")
    }

    /**
     * Runs on every resume. Pending join parameters start the permission check unless the
     * permission alert is already up; without them the activity attaches to the call VideoCalls
     * reports as active and returns early when no model results.
     */
    private fun handleJoinTo() {
        if (joinTo != null) {
            if (permissionsDialog == null)
                checkPermissions()
        } else {
            setCall(videoCalls.activeCall)
            if (model == null) return
        }
        // The duration update also restarts the once-per-second ticker that onStop stopped.
        updateDuration()
        updateCallState()
    }

    override fun onResume() {
        Log.d(TAG, "#onResume")
        super.onResume()
        handleJoinTo()
        invalidateOptionsMenu()
        // Audio and chat listeners are added here and removed in onStop, so they stay active while
        // the activity is paused, for example in picture-in-picture.
        audioMediator.addListener(audioMediatorListener)
        // Takes the current stream now; onVolumeControlStreamChanged keeps it in sync afterwards.
        volumeControlStream = audioMediator.volumeControlStream
        chatStorage.addListener(chatsListener)
        model?.attachView(modelListener)
        configurePictureInPicture()
    }

    /**
     * Detaches the view from the model, removes the listeners added in onResume and stops the
     * duration ticker.
     */
    override fun onStop() {
        Log.d(TAG, "#onStop")
        super.onStop()
        model?.releaseView()
        chatStorage.removeListener(chatsListener)
        audioMediator.removeListener(audioMediatorListener)
        stopUpdateDuration()
    }

    /**
     * The layout depends on orientation and on the root's size, so it is recomputed through
     * postDebounced after 300 ms, followed by a refresh of visible participants.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        views.root.postDebounced({
            updateLayout()
            model?.invalidateVisibleParticipants()
        }, 300)
    }

    /**
     * Builds parameters for a 3:4 picture-in-picture window with two remote actions: a mic toggle
     * whose icon and labels follow the current mic state, and end call. Both use intents from
     * VideoCallForegroundService. With no model, the mic action shows as off.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun pictureInPictureParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(3, 4))
        val mic = model?.call?.isMicOn ?: false
        builder.setActions(
            listOf(
                VideoCallForegroundService.toggleMicIntent(this).let { intent ->
                    RemoteAction(
                        Icon.createWithResource(
                            this,
                            if (mic) R.drawable.button_icon_mic_on else R.drawable.button_icon_mic_off
                        ),
                        getString(if (mic) R.string.videocall_mic_on else R.string.videocall_mic_off),
                        getString(if (mic) R.string.videocall_mic_on else R.string.videocall_mic_off),
                        intent
                    )
                },
                VideoCallForegroundService.stopIntent(this).let { intent ->
                    RemoteAction(
                        Icon.createWithResource(this, R.drawable.call_icon_end_call),
                        getString(R.string.call_service_action_end_call),
                        getString(R.string.call_service_action_end_call),
                        intent
                    )
                },
            ),
        )
        // SDK_INT greater than R is the same as Android 12 (S) or newer, where the system enters
        // picture-in-picture by itself; older versions rely on onUserLeaveHint.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            builder.setAutoEnterEnabled(true)
        }
        return builder.build()
    }

    /**
     * Re-registers fresh parameters so the mic action and auto-enter flag in the system match
     * current state; called after call state or own-participant changes.
     */
    private fun configurePictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setPictureInPictureParams(pictureInPictureParams())
        }
    }

    /**
     * Only Android 8 to 11 enter picture-in-picture by hand when the user leaves; from Android 12
     * the auto-enter flag set in pictureInPictureParams does it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            enterPictureInPictureMode(pictureInPictureParams())
        }
    }

    /**
     * The model is told about the mode change first, then the layout is rebuilt; updateLayout
     * treats ViewMode.PIP as full screen and hides both toolbars.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        Log.d(TAG, "#onPip - $isInPictureInPictureMode")
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Log.d(TAG, "#onPip - $isInPictureInPictureMode -2")
        model?.changePipMode(isInPictureInPictureMode)
        updateLayout()
        Log.d(TAG, "#onPip - $isInPictureInPictureMode -3")
    }

    /**
     * Only the home button is handled, routed to the back dispatcher so it follows the same
     * picture-in-picture or MainActivity path; every item reports handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                onBackPressedDispatcher.onBackPressed()
        }
        return true
    }

    /**
     * Every options-menu refresh also refreshes the menu dialog if it is showing, so callers reach
     * both through this one call.
     */
    override fun invalidateOptionsMenu() {
        super.invalidateOptionsMenu()
        updateMenu()
    }

    /**
     * Repeated calls do nothing once the activity is finishing. While resumed, MainActivity is
     * started before the task is removed; in the background the task is removed without starting
     * anything.
     */
    override fun finishAndRemoveTask() {
        if (isFinishing)
            return
        if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            startActivity(MainActivity.intent(this@VideoCallActivity))
        super.finishAndRemoveTask()
    }

    // models

    private val modelListener = object : VideoCallViewModel.Listener {

        // The holder currently placed inside primaryVideo; requirePinnedView creates at most one,
        // and releasePinnedView hands it back.
        private var pinnedView: MediaTrackViewHolder? = null

        // Returns the existing holder or builds one parented to primaryVideo, makes it zoomable
        // and adds it filling the frame. A builder returning null leaves nothing pinned;
        // updateLayout uses such a builder just to fetch the current holder.
        override fun requirePinnedView(builder: (ViewGroup, MediaTrackViewHolder.Listener) -> MediaTrackViewHolder?): MediaTrackViewHolder? {
            return pinnedView
                ?: builder.invoke(views.primaryVideo, adapter.listener)?.also {
                    it.setZoomable(true)
                    views.primaryVideo.addView(
                        it.view.root,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    pinnedView = it
                }
        }

        // Returns the detached holder to the caller, which owns it from then on. Full screen is
        // cleared whenever a pinned view is released, but the layout is not recomputed here.
        override fun releasePinnedView(): MediaTrackViewHolder? {
            val pinned = pinnedView ?: return null
            pinnedView = null
            if (fullScreen) {
                fullScreen = false
            }
            views.primaryVideo.removeView(pinned.view.root)
            return pinned
        }

        // Toasts are offered only while the activity is resumed and not finishing; otherwise the
        // model gets null.
        override fun requireToasts(): ToastStackView? {
            return if (!isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                views.toasts
            else
                null
        }

        override fun onInvitesChanged() {
            updateParticipantsFragment()
        }

        // Applies the precomputed diff to the adapter. A count change can change grid visibility
        // or span count, so onItemsCountChanged runs before the participants list is refreshed.
        override fun onGridItemsChanged(
            diff: DiffUtil.DiffResult,
            countChanged: Boolean,
        ) {
            diff.dispatchUpdatesTo(adapter)
            if (countChanged) {
                onItemsCountChanged()
            }
            updateParticipantsFragment()
        }

        override fun onLayoutChanged() {
            Log.d(TAG, "#onLayoutChanged")
            updateLayout()
        }

        // After redrawing, a call that has not ended gets a participants refresh 500 ms later; the
        // model is read again when that runs, so it acts on whatever call is current then.
        override fun onCallStateChanged() {
            updateDuration()
            updateCallState()

            model?.call?.takeUnless { it.isEnded }?.let {
                views.toolbar.postDelayed({
                    model?.call?.participants?.forceUpdate()
                }, 500)
            }
        }

        // Picks a popup from the transition and from who made it. OFF to ON by this user offers a
        // stop action; OFF to ON by someone else offers understood or exit. A stop shows the
        // finished notice after dismissing the started one. TURNING_OFF to ON and TURNING_ON to
        // OFF show nothing.
        override fun onRecordStateChange(
            prevState: TransitiveBoolean,
            state: TransitiveBoolean,
            by: VksAccount?,
        ) {
            Log.d(TAG, "onRecordStateChange($prevState>$state, $by)")
            updateCallState()

            val model = this@VideoCallActivity.model ?: return
            // A null initiator counts as someone else, so the aware-less started popup is shown.
            val aware = by?.vkId == model.call.myParticipantId.id
            if (prevState != TransitiveBoolean.TURNING_OFF && state == TransitiveBoolean.ON && aware) {
                popupNotifications.add(
                    context = this@VideoCallActivity,
                    id = POPUP_RECORD_STARTED_ID,
                    timeout = POPUP_DEFAULT_TIMEOUT,
                    title = getStringValue(R.string.videocall_alert_recording),
                    text = " ",
                    negativeRes = R.string.action_stop_recording,
                    negativeIntent = {
                        turnRecording(false)
                    }
                )
            } else if (prevState != TransitiveBoolean.TURNING_OFF && state == TransitiveBoolean.ON && !aware) {
                popupNotifications.add(
                    context = this@VideoCallActivity,
                    id = POPUP_RECORD_STARTED_ID,
                    timeout = POPUP_DEFAULT_TIMEOUT,
                    title = getStringValue(R.string.videocall_alert_recording_started),
                    text = getStringValue(R.string.videocall_alert_recording_aware),
                    positiveRes = R.string.action_understood,
                    positiveIntent = {
                        popupNotifications.dismiss(POPUP_RECORD_STARTED_ID)
                    },
                    negativeRes = R.string.action_exit,
                    negativeIntent = {
                        dropCall()
                    }
                )
            } else if (prevState != TransitiveBoolean.TURNING_ON && state == TransitiveBoolean.OFF) {
                popupNotifications.dismiss(POPUP_RECORD_STARTED_ID)
                popupNotifications.add(
                    context = this@VideoCallActivity,
                    id = POPUP_RECORD_STOPPED_ID,
                    timeout = POPUP_DEFAULT_TIMEOUT,
                    title = getStringValue(R.string.videocall_alert_recording_finished),
                    text = getStringValue(R.string.videocall_alert_recording_willbe),
                    positiveRes = R.string.action_understood,
                    positiveIntent = {
                        popupNotifications.dismiss(POPUP_RECORD_STOPPED_ID)
                    }
                )
            }
            invalidateOptionsMenu()
        }

        // The own participant can change role or media state, so duration, buttons, menus and the
        // picture-in-picture mic action are all refreshed.
        override fun onMyParticipantChanged() {
            updateDuration()
            updateCallState()
            invalidateOptionsMenu()
            configurePictureInPicture()
        }
    }

    /**
     * A tap on the focused track while in focused mode toggles full screen; other taps do nothing.
     */
    private val adapter = MediaTracksAdapter(object : MediaTrackViewHolder.Listener {

        override fun onClick(
            sender: MediaTrackViewHolder,
            data: ParticipantMediaTrackModel?,
            v: View?
        ) {
            val model = this@VideoCallActivity.model ?: return
            val track = sender.data?.mediaTrack
            if (track == model.focused?.mediaTrack && model.viewMode == ViewMode.FOCUSED) {
                toggleFullScreen()
            }
        }

        override fun onLongClick(
            sender: MediaTrackViewHolder,
            data: ParticipantMediaTrackModel?,
            v: View?
        ): Boolean {
            // Long press is always reported as consumed, even when no menu opens because the
            // holder has no view id or the view is in picture-in-picture.
            val viewId = sender.viewId ?: return true
            if (model?.viewMode == ViewMode.PIP) return true
            data?.let { showParticipantMenu(it, viewId) }
            return true
        }
    })

    /**
     * Starts with one vertical span; updateLayout and onItemsCountChanged later set orientation
     * and span count from the view mode and item count.
     */
    private val gridLayoutManager = VideoGridLayoutManager(
        TAG = TAG,
        context = this,
        orientation = RecyclerView.VERTICAL,
        spanCount = 1,
        reverseLayout = false
    )

    /**
     * Device changes only refresh the menus, where the audio options are shown.
     */
    private val audioMediatorListener = object : AudioMediator.Listener {

        override fun onActiveDeviceChanged(device: AudioDevices.AudioDevice) {
            invalidateOptionsMenu()
        }

        override fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) {
            invalidateOptionsMenu()
        }

        override fun onVolumeControlStreamChanged(stream: Int) {
            volumeControlStream = stream
        }
    }

    private val chatsListener: ChatStorage.Listener =
        object : ChatStorage.Listener {

            override fun onChatUnreadUpdated(
                chatId: String,
                info: HistoryStorage.UnreadInfo
            ) {
                // Unread updates for other chats are ignored; only the chat bound to the current
                // call drives the badge.
                if (model?.call?.parameters?.chatId == chatId) {
                    updateUnread(info)
                }
            }
        }

    // actions

    internal fun toggleRecording() {
        // Transitional recording states return from the coroutine without any request, so taps
        // during a change are ignored.
        launchOnMain {
            model?.call?.let { call ->
                turnRecording(
                    when (call.isRecording) {
                        TransitiveBoolean.ON -> false
                        TransitiveBoolean.OFF -> true
                        else -> return@launchOnMain
                    }
                )
            }
        }
    }

    /**
     * Recording on calls the SentryVkVideoCall tracker before the request; afterwards it is called
     * again only on error or for a stop. So a successful start reports once beforehand, a failed
     * start twice, and a stop once afterwards. Statistics get every attempt with its error.
     */
    internal fun turnRecording(on: Boolean) {
        launchOnMain {
            val callId = model?.call?.parameters?.callId
            var error: Throwable? = null
            try {
                // A null call id skips the tracker but the call itself is still asked to toggle.
                if (callId != null && on) {
                    SentryVkVideoCall.existingCall(callId)?.toggleRecord(on, null)
                }
                model?.call?.toggleRecord(on)
            } catch (e: Throwable) {
                error = e
                popupNotifications.add(
                    context = this@VideoCallActivity,
                    id = POPUP_RECORD_FAILED_ID,
                    timeout = POPUP_DEFAULT_TIMEOUT,
                    title = buildSpannedString {
                        color(getColorValue(R.color.callui_status_failed)) {
                            append(getStringValue(R.string.videocall_alert_recording_failed))
                        }
                    },
                    text = e.uiString()
                )
            }
            // Reported whether or not the request threw; error stays null on success.
            statistics.reportVcsRecordEvent(
                type = if (on) Statistics.VcsRecordType.START else Statistics.VcsRecordType.STOP,
                error = error
            )

            if (callId != null && (error != null || !on)) {
                SentryVkVideoCall.existingCall(callId)?.toggleRecord(on, error)
            }
        }
    }

    /**
     * Each toggle flips one property on the call and redraws the buttons; with no model it does
     * nothing.
     */
    internal fun toggleSpeaker() {
        model?.call?.let {
            it.isSpeakerOn = !it.isSpeakerOn
            updateCallState()
        }
    }

    private fun toggleMic() {
        model?.call?.let {
            it.isMicOn = !it.isMicOn
            updateCallState()
        }
    }

    private fun toggleCamera() {
        model?.call?.let {
            it.isCameraOn = !it.isCameraOn
            updateCallState()
        }
    }

    private fun toggleHandUp() {
        model?.call?.let {
            it.isHandUp = !it.isHandUp
            // Reads isHandUp after the flip, so the event names the new state.
            Metrica.reportEvent(
                if (it.isHandUp) Metrica.Events.VCS_HAND_UP else Metrica.Events.VCS_HAND_DOWN
            )
            updateCallState()
        }
    }

    /**
     * The menu opens only after the call's conversation is initialized; earlier taps are ignored.
     */
    private fun showMenu() {
        if (model?.call?.conversation?.isInited == true) {
            VideoCallMenuDialog().show(supportFragmentManager, menuFragmenTag)
        }
    }

    private fun updateMenu() {
        (supportFragmentManager.findFragmentByTag(menuFragmenTag) as? VideoCallMenuDialog)?.updateUiState()
    }

    /**
     * Refreshes the menus, where camera options appear, rather than the bottom buttons.
     */
    internal fun changeCamera() {
        model?.call?.let {
            it.isFrontCamera = !it.isFrontCamera
            invalidateOptionsMenu()
        }
    }

    internal fun openSettings() {
        VideoCallSettingsActivity.show(context = this)
    }

    /**
     * Stopping clears the stored capture intent and stops sharing. Starting dismisses the
     * keyguard, waits for the system screen-capture consent, and stops quietly when the user
     * declines or no result data arrives.
     */
    internal fun changeScreenSharing() {
        launchOnMain {
            if (model?.call?.isScreenSharing == true) {
                videoCalls.setScreenCaptureIntent(null)
                model?.call?.stopScreenSharing()
                invalidateOptionsMenu()
            } else {
                dismissKeyguard(this@VideoCallActivity)
                val mediaProjectionManager =
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val activityResult =
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent())
                if (activityResult.resultCode != RESULT_OK) {
                    Log.d(TAG, "Screen capture permission is declined")
                    return@launchOnMain
                }
                val intent = activityResult.data ?: run {
                    Log.d(TAG, "Can't get obtain screen capture intent")
                    return@launchOnMain
                }
                // The granted intent is stored in VideoCalls before the call starts sharing with
                // it.
                videoCalls.setScreenCaptureIntent(intent)
                model?.call?.startScreenSharing(this@VideoCallActivity, intent)
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Only the model's view mode changes here; any layout change arrives later through
     * onLayoutChanged.
     */
    internal fun changeViewMode(newMode: ViewMode) {
        model?.let {
            it.viewMode = newMode
        }
    }

    /**
     * Changes the layout and the menus, which may show full-screen state.
     */
    internal fun toggleFullScreen() {
        fullScreen = !fullScreen
        updateLayout()
        invalidateOptionsMenu()
    }

    /**
     * An empty or missing chat id does nothing. A chat already in storage opens at once; otherwise
     * the thread is fetched and the chat opens only if one came back, with any error only logged.
     */
    internal fun showChat() {
        model?.call?.parameters?.chatId?.takeIfNotEmpty()?.let { chatId ->
            if (chatStorage.get(chatId) != null) {
                MainActivity.openVksChat(this, chatId)
            } else {
                threads.getThread(chatId) { thread, error ->
                    if (error != null) {
                        Log.e(TAG, error)
                    }
                    if (thread != null) {
                        MainActivity.openVksChat(this@VideoCallActivity, chatId)
                    }
                }
            }
        }
    }

    /**
     * Shown under its TAG so updateParticipantsFragment can find and refresh it.
     */
    internal fun showParticipants() {
        VideoCallParticipantsFragment()
            .show(supportFragmentManager, VideoCallParticipantsFragment.TAG)
    }

    /**
     * The speaker choice itself is handed to AudioUiHelper; this activity only forwards the
     * request.
     */
    internal fun showSpeakerToggleMenu() {
        AudioUiHelper.toggleAudio(this)
    }

    // private logic

    private fun checkPermissions() {
        // On the first missing permission, the whole list is requested at once and the answer
        // arrives in onRequestPermissionsResult; when all are granted the join starts right away.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "#permissions requesting")
                ActivityCompat.requestPermissions(this, permissions, permissionsRequest)
                return
            }
        }
        proceedToCall()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionsRequest) {
            // The grant state is checked again rather than read from grantResults.
            val missingPermissions =
                permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            // Example: camera and Bluetooth denied gives only camera here, so the alert names
            // camera; Bluetooth alone denied gives an empty list and the join proceeds.
            val deniedPermissions = missingPermissions.filter { mandatoryPermissions.contains(it) }
            Log.d(TAG, "#permissions missing: $missingPermissions")
            // The alert's dialog is kept in permissionsDialog, and cancelling it finishes the
            // task.
            if (deniedPermissions.isNotEmpty()) {
                alertMissingPermissions(
                    activity = this,
                    missing = deniedPermissions,
                    onAlertDialog = { permissionsDialog = it },
                    onCancel = { finishAndRemoveTask() }
                )
            } else {
                proceedToCall()
            }
        }
    }

    /**
     * Does nothing without pending parameters. Without internet it reports the event, shows an
     * alert and finishes, leaving joinTo set.
     */
    private fun proceedToCall() {
        val joinTo = joinTo ?: return
        if (!isInternetAvailable(this)) {
            Metrica.reportEvent(Metrica.Events.CALL_NO_CONNECTION_MAKE_CALL)
            ServiceAlertDialog.show(this, R.string.error_no_internet_connection)
            finishAndRemoveTask()
            return
        }

        pendingRequest.launchOnMain {
            // Cleared inside the coroutine so that later resumes fall through to attaching the
            // active call instead of joining again.
            this@VideoCallActivity.joinTo = null
            try {
                // An active call is reused only when its access key matches the requested one; a
                // different key throws AnotherConferenceExists, which the catch shows like any
                // other error.
                val activeCall = videoCalls.activeCall
                if (activeCall != null) {
                    if (activeCall.parameters.options.accessKey == joinTo.options.accessKey) {
                        setCall(activeCall)
                    } else {
                        throw VideoCallsApiException.AnotherConferenceExists()
                    }
                } else {
                    // A null result from joinConference finishes the activity.
                    videoCalls.joinConference(joinTo)?.let {
                        setCall(it)
                    } ?: run {
                        finishAndRemoveTask()
                    }
                }
            } catch (e: Throwable) {
                // Errors are logged and shown in an alert; the activity itself stays open.
                Log.e(TAG, e.message)
                ServiceAlertDialog.show(this@VideoCallActivity, e.uiString())
            }
        }
        // Redraws the buttons right after launching the join; until the join clears joinTo, they
        // show the requested mic and camera options.
        updateCallState()
    }

    /**
     * A cancelled operation cannot be reused, so a fresh one replaces it for any later join.
     */
    private fun cancelJoin() {
        pendingRequest.cancel()
        pendingRequest = CoroutineOperation()
    }

    /**
     * Hangs up the current call and cancels a join still in progress, covering both a joined and a
     * joining state.
     */
    private fun dropCall() {
        model?.call?.hangup("dropCall")
        cancelJoin()
    }

    // view state

    private fun showParticipantMenu(participant: ParticipantMediaTrackModel, viewId: ParticipantViewId) {
        // Builds a bottom sheet for one tile and hides the items that do not apply; pin, scale and
        // name choices go to the model, mute to the call.
        val model = this.model ?: return
        val menu = BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog)
            .title(participant.state.name.toString())
            .sheet(R.menu.menu_videocall_participant)
            .listener { _, i ->
                when (i) {
                    R.id.action_unpin -> {
                        model.setPinned(null, raiseEvent = true)
                    }
                    R.id.action_pin -> {
                        if (model.viewMode != ViewMode.FOCUSED) {
                            model.viewMode = ViewMode.FOCUSED
                        }
                        model.setPinned(participant, raiseEvent = true)
                    }
                    R.id.action_fit -> {
                        model.setItemScale(viewId, ScalingType.SCALE_ASPECT_FIT)
                    }
                    R.id.action_fill -> {
                        model.setItemScale(viewId, ScalingType.SCALE_ASPECT_FILL)
                    }
                    R.id.action_show_name -> {
                        model.setItemShowName(viewId, true)
                    }
                    R.id.action_hide_name -> {
                        model.setItemShowName(viewId, false)
                    }
                    R.id.action_kick -> {
                        model.call.kick(participant.mediaTrack.participantId)
                    }
                    R.id.action_mute -> {
                        model.call.mute(participant.mediaTrack.participantId)
                    }
                }
            }
            .build()
        val isPinned = participant.mediaTrack == model.pinned?.mediaTrack
        val isMySelf = participant.mediaTrack.participantId == model.call.myParticipantId
        val accessLevel = model.call.myRole
        // With equal levels or a participant level above the caller's, moderation is allowed,
        // unless the caller is OTHER or the tile is the caller's own. Example: caller level 1,
        // participant level 2 gives true; caller level 2, participant level 1 gives false.
        val canModerate =
            !isMySelf && accessLevel.level <= participant.state.role.level && accessLevel != ParticipantRole.OTHER

        // Kick is hidden in every case, so action_kick never appears in this menu.
        menu.menu.findItem(R.id.action_kick)?.isVisible = false
        menu.menu.findItem(R.id.action_mute)?.isVisible = canModerate
        menu.menu.findItem(R.id.action_pin)?.isVisible = !isMySelf && !isPinned
        menu.menu.findItem(R.id.action_unpin)?.isVisible = !isMySelf && isPinned

        // Without stored options, a screen capture defaults to fit and a camera to fill; only the
        // option that would change the current scale is shown.
        val viewOptions = model.getItemViewOptions(viewId)
        val scale = viewOptions?.scale
            ?: if (participant.mediaTrack.type === VideoTrackType.SCREEN_CAPTURE)
                ScalingType.SCALE_ASPECT_FIT
            else
                ScalingType.SCALE_ASPECT_FILL

        menu.menu.findItem(R.id.action_fit)?.isVisible = scale != ScalingType.SCALE_ASPECT_FIT
        menu.menu.findItem(R.id.action_fill)?.isVisible = scale != ScalingType.SCALE_ASPECT_FILL

        // By default the name is hidden only for a screen capture in the speaker frame; stored
        // options override that.
        val isHideName = viewOptions?.hideName
            ?: (viewId.frame === ParticipantViewId.FrameType.SPEAKER && participant.mediaTrack.type === VideoTrackType.SCREEN_CAPTURE)
        menu.menu.findItem(R.id.action_show_name)?.isVisible = isHideName
        menu.menu.findItem(R.id.action_hide_name)?.isVisible = !isHideName

        menu.show()
    }

    /**
     * With a chat id, the title becomes the session topic when the stored message is a
     * VideoSessionMessage; otherwise, or without a chat id, the default title is shown.
     */
    private fun updateTitle() {
        val chatId = model?.call?.parameters?.chatId
        if (chatId != null) {
            calls.getOne(chatId) { item ->
                val message = item?.message
                if (message is VideoSessionMessage) {
                    views.title.text = message.data.topic
                } else {
                    views.title.setText(R.string.videocall_title)
                }
            }
        } else {
            views.title.setText(R.string.videocall_title)
        }
    }

    /**
     * Redraws the bottom toolbar, badge and recording label. The early return below skips
     * everything only while the lifecycle is not yet CREATED.
     */
    private fun updateCallState() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        val model = model

        run {
            // Precedence: live call state, then pending join options, then off.
            val state = model?.call?.isMicOn
                ?: joinTo?.options?.micOn
                ?: false

            views.muteMic.imageTintList = ContextCompat.getColorStateList(
                views.muteMic.context,
                if (state)
                    R.color.videocall_bottom_toolbar_mic_on
                else
                    R.color.videocall_bottom_toolbar_tint_off
            )

            views.muteMic.setImageResource(
                if (state)
                    R.drawable.button_icon_mic_on
                else
                    R.drawable.button_icon_mic_off
            )
        }

        run {
            val state = model?.call?.isCameraOn
                ?: joinTo?.options?.cameraOn
                ?: false

            views.muteCamera.imageTintList = ContextCompat.getColorStateList(
                views.muteCamera.context,
                if (state)
                    R.color.videocall_bottom_toolbar_camera_on
                else
                    R.color.videocall_bottom_toolbar_tint_off
            )

            views.muteCamera.setImageResource(
                if (state)
                    R.drawable.button_icon_camera_on
                else
                    R.drawable.button_icon_camera_off
            )
        }

        // The return inside run leaves the whole method, so without a model the hand, visibility,
        // unread, recording and picture-in-picture updates below are all skipped.
        run {
            // the rest of the state needs an active call
            val state = model?.call?.isHandUp ?: return
            views.handUp.imageTintList = ContextCompat.getColorStateList(
                views.handUp.context,
                if (state)
                    R.color.videocall_bottom_toolbar_hand_up
                else
                    R.color.videocall_bottom_toolbar_tint_off
            )
        }

        // Reached only with a model, so these buttons appear only once a call exists.
        views.muteMic.isVisible = true
        views.muteCamera.isVisible = true
        views.handUp.isVisible = true

        model?.call?.parameters?.chatId?.let { chatId ->
            val info = chatStorage.getUnreadInfo(chatId)
            updateUnread(info)
        }

        // The label text is cleared when not recording; updateDuration fills it every tick while
        // recording.
        run {
            val isRecording = model?.call?.isRecording == TransitiveBoolean.ON

            views.recordingLabel.isVisible = isRecording
            if (!isRecording) {
                views.recordingLabel.text = ""
            }
        }

        configurePictureInPicture()
    }

    /**
     * Null info counts as zero unread, which hides the badge.
     */
    private fun updateUnread(info: HistoryStorage.UnreadInfo?) {
        val unread = info?.count ?: 0
        views.badgeUnread.isVisible = unread > 0
        views.badgeUnread.text = unread.toString()
    }

    /**
     * A single Runnable instance, so postDebounced and removeCallbacks refer to the same task.
     */
    private val updateDurationTask = Runnable { updateDuration() }

    /**
     * Shows elapsed call time in whole seconds, or a connecting text while the duration is
     * unknown, refreshes the recording label, then schedules itself again.
     */
    private fun updateDuration() {
        val model = model
        val duration = model?.call?.duration
        views.subtitle.text =
            duration?.let { Clock.formatDuration(it / 1000) }
                ?: resources.getString(R.string.sip_status_connecting1)

        if (model?.call?.isRecording == TransitiveBoolean.ON) {
            val started = (Clock.utc() - model.call.isRecordingSince) / 1000
            views.recordingLabel.text = resources.getString(
                R.string.videocall_recording_progress,
                Clock.formatDurationFull(started)
            )
        }

        // The delay targets just after the next whole second. Example: duration 12345 ms gives
        // 12345 % 1000 = 345, and 1000 - 345 + 10 = 665 ms. An unknown duration uses 900, giving
        // 110 ms.
        val tick = 1000 - (duration ?: 900) % 1000 + 10
        views.root.postDebounced(updateDurationTask, tick)
    }

    private fun stopUpdateDuration() {
        views.root.removeCallbacks(updateDurationTask)
    }

    /**
     * Called after a diff changed the item count. The grid shows only with items, and then in grid
     * mode or when not full screen.
     */
    private fun onItemsCountChanged() {
        Log.d(TAG, "#onItemsCountChanged")
        val state = model?.viewMode ?: ViewMode.GRID
        val gridCount = model?.adapterDelegate?.let { it.size } ?: 0
        val visibleGrid = if (gridCount > 0) {
            state == ViewMode.GRID || !fullScreen
        } else {
            false
        }
        // A visibility flip needs the full layout pass; otherwise only the span count and the
        // participants list change.
        if (views.grid.isVisible != visibleGrid) {
            updateLayout()
        } else {
            gridLayoutManager.setSpanCount(getSpanCount(state, gridCount))
            updateParticipantsFragment()
        }
    }

    private fun updateParticipantsFragment() {
        (supportFragmentManager.findFragmentByTag(VideoCallParticipantsFragment.TAG) as? VideoCallParticipantsFragment)?.updateModel()
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Focused and picture-in-picture modes always use one span. Grid mode uses one span for up to
     * three tiles; with more, portrait uses 2, landscape phones 1 and landscape tablets 2.
     * Example: 5 tiles in landscape on a phone gives 1.
     */
    private fun getSpanCount(
        viewMode: ViewMode,
        gridCount: Int,
    ): Int {
        if (viewMode.isFocusedOrPip) return 1
        return if (gridCount <= 3)
            1
        else
            if (isLandscape()) if (this.isTablet()) 2 else 1 else 2
    }

    /**
     * Main layout pass, triggered by model layout events, configuration changes,
     * picture-in-picture and full-screen toggles. Layout is suppressed during the changes and
     * requested again 300 ms after resuming when the grid is visible.
     */
    private fun updateLayout() {
        val state = model?.viewMode ?: ViewMode.GRID
        val gridCount: Int = model?.adapterDelegate?.let { it.size } ?: 0
        // Picture-in-picture counts as full screen, which hides both toolbars.
        val fullscreen = fullScreen || state == ViewMode.PIP
        // Example: focused mode in full screen with 4 tiles hides the grid; grid mode keeps it
        // visible even in full screen.
        val visibleGrid = gridCount > 0 && (state == ViewMode.GRID || !fullscreen)

        Log.d(TAG, "#updateLayout fullScreen=$fullscreen, isGridVisible=$visibleGrid, gridCount=$gridCount")

        // grid
        views.grid.suppressLayout(true)
        // Grid mode scrolls horizontally in landscape. In focused and picture-in-picture modes the
        // strip runs along the short side of the screen: vertical beside the primary video in
        // landscape, horizontal with it in portrait.
        gridLayoutManager.apply {
            when (state) {
                ViewMode.GRID -> {
                    orientation =
                        if (isLandscape())
                            RecyclerView.HORIZONTAL
                        else
                            RecyclerView.VERTICAL
                    spanCount = getSpanCount(state, gridCount)
                }
                ViewMode.PIP, ViewMode.FOCUSED -> {
                    orientation =
                        if (isLandscape())
                            RecyclerView.VERTICAL
                        else
                            RecyclerView.HORIZONTAL
                    spanCount = getSpanCount(state, gridCount)
                }
            }
        }

        // layout
        (views.grid.layoutParams as? LinearLayout.LayoutParams)
            ?.takeIf { visibleGrid }
            ?.apply {
                // The strip takes one eighth of the root size but at least 100 dp. Example: a 2400
                // px wide root gives 300 px unless 100 dp is larger.
                if (state.isFocusedOrPip && isLandscape()) {
                    width = maxOf(dpToPx(100), views.root.width / 8)
                    height = matchParent
                } else {
                    width = matchParent
                    height = if (state.isFocusedOrPip) {
                        maxOf(dpToPx(100), views.root.height / 8)
                    } else {
                        matchParent
                    }
                }
            }
            ?.let { views.grid.layoutParams = it }

        // focused
        views.primaryVideo.isVisible = state.isFocusedOrPip
        (views.primaryVideo.layoutParams as? LinearLayout.LayoutParams)
            ?.takeIf { views.primaryVideo.isVisible }
            ?.apply {
                when (state) {
                    ViewMode.GRID -> {
                    }
                    ViewMode.FOCUSED, ViewMode.PIP -> {
                        if (isLandscape()) {
                            // In landscape the primary video becomes the first child with a
                            // horizontal layout; its width is 0 outside full screen and match
                            // parent in full screen.
                            if (views.participants.indexOfChild(views.primaryVideo) != 0) {
                                views.participants.removeView(views.primaryVideo)
                                views.participants.addView(
                                    views.primaryVideo,
                                    0
                                )
                            }
                            views.participants.orientation = LinearLayout.HORIZONTAL
                            width = if (fullscreen) matchParent else 0
                            height = matchParent

                        } else {
                            // In portrait the primary video moves after the other children with a
                            // vertical layout; its height is 0 outside full screen and match
                            // parent in full screen.
                            if (views.participants.indexOfChild(views.primaryVideo) == 0) {
                                views.participants.removeView(views.primaryVideo)
                                views.participants.addView(
                                    views.primaryVideo
                                )
                            }
                            views.participants.orientation = LinearLayout.VERTICAL
                            width = matchParent
                            height = if (fullscreen) matchParent else 0
                        }

                        // The null builder only fetches an existing pinned holder, so zoom is
                        // reapplied without creating one.
                        modelListener.requirePinnedView { _, _ -> null }?.setZoomable(true)
                    }
                }
            }
            ?.let { views.primaryVideo.layoutParams = it }

        // views
        views.grid.isVisible = visibleGrid
        // Both toolbars hide together in full screen and in picture-in-picture.
        views.toolbar.isVisible = !fullscreen
        views.bottomToolbar.isVisible = !fullscreen

        // Layout resumes after all params are set, so the grid does not lay out mid-change.
        views.grid.suppressLayout(false)
        if (visibleGrid) {
            views.grid.postDelayed({
                views.grid.requestLayout()
            }, 300)
        }

        updateParticipantsFragment()
        updateTitle()
    }

    // helpers

    private fun setModel(call: VideoCall?) {
        // The old model is released before any replacement. A call that is live gets a new model
        // whose end callback clears the call and finishes; a null or ended call clears the adapter
        // delegate and finishes.
        model?.release()
        if (call != null && !call.isEnded) {
            model = VideoCallViewModel(
                call = call,
                avatars = avatars,
                onCallEnd = {
                    setCall(null)
                    finishAndRemoveTask()
                }
            )
            // The adapter reads its items through the model's delegate, so the two are swapped
            // together.
            adapter.delegate = model?.adapterDelegate
        } else {
            adapter.delegate = null
            model = null
            finishAndRemoveTask()
        }
    }

    private fun setCall(call: VideoCall?) {
        // The same call keeps its model, so repeated resumes only attach again.
        if (model?.call != call) {
            setModel(call)
        }
        // Attaching happens only while resumed; otherwise onResume attaches later. A full refresh
        // of adapter items and visible participants follows 1000 ms later.
        if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            model?.attachView(modelListener)
            views.root.postDelayed({
                model?.adapterDelegate?.invalidateAll()
                model?.invalidateVisibleParticipants()
            }, 1000)
        }
    }

}
