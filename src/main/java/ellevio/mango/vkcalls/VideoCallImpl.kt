/*
 * Wraps one calls-SDK conversation and exposes it as a VideoCall. Command properties for mic,
 * camera, speaker, hand and recording forward to the conversation's managers, then refresh the
 * local participant through eventHandler. The participants controller keeps a map of
 * ParticipantState built from SDK participants plus vcard data, and reports every change to the
 * presenter through the ui proxy. The ui object also owns the renderer views for each video track
 * and the display layouts sent to the server. start() must run first to register audio, connect
 * and apply initial options; onCallEnd or hangup tear the call down, and logInterceptor turns
 * display-layout error responses into reports.
 */
package ellevio.mango.vkcalls

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.details.videocalls.ParticipantViewState
import com.pelmebex.talker.main.details.videocalls.VideoCallActivity

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.webrtc.RendererCommon

import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.externcalls.sdk.layout.ConversationDisplayLayoutItem
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.externcalls.sdk.participant.state.ParticipantStatesManager
import ru.ok.android.externcalls.sdk.ui.FrameDecorator
import ru.ok.android.webrtc.HangupReason
import ru.ok.android.webrtc.enumerator.camera.CameraParams
import ru.ok.android.webrtc.hangup.HangupParameters
import ru.ok.android.webrtc.layout.VideoDisplayLayout
import ru.ok.android.webrtc.noisesuppressor.NoiseSuppressorActiveState
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.participant.NetworkStatus
import ru.ok.android.webrtc.videotracks.VideoTrackType

import ellevio.audio2.AudioMediator
import ellevio.audio2.AudioUseCase
import ellevio.audio2.CallsHandler
import ellevio.classes.MediaProjectionService
import ellevio.classes.VideoCallForegroundService
import ellevio.config
import ellevio.config.BuildType
import ellevio.errors.AppException
import ellevio.errors.uiString
import ellevio.mango.vkcalls.classes.NoopVideoCallStateListener
import ellevio.mango.vkcalls.classes.PresenterProxy
import ellevio.mango.vkcalls.classes.VcardProvider
import ellevio.mango.vkcalls.effects.CameraFrameEffect
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoSessionMessage
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.VksRecordNotifications
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.serialization.asJson
import ellevio.serialization.get
import ellevio.serialization.serializer
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.TextureViewRenderer
import ellevio.utils.TransitiveBoolean
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt
import ellevio.utils.getStringValue
import ellevio.utils.launchOnMain
import ellevio.utils.nameTag
import ellevio.utils.objectSimpleIdentity
import ellevio.utils.removePrefix
import ellevio.utils.showToast
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

/**
 * context and vcardStorage are not stored as properties; they are captured by the vcard provider
 * and by the end-of-call handler, which builds the recording notification and the error dialog
 * with context.
 */
class VideoCallImpl(
    context: Context,
    vcardStorage: VcardStorage,
    private val audioMediator: AudioMediator,
    private val delegate: VideoCall.Delegate,
    override val parameters: JoinParameters,
    override val conversation: Conversation
) : VideoCall {
    companion object {
        private val TAG: String = "VideoCall"
    }

    /**
     * Set only in onCallEnd; isEnded also reports true once the conversation itself is destroyed.
     */
    private var _isEnded = false
    /**
     * Ensures the recording from parameters.initialState is applied once, on the first attach of a
     * real presenter, not on every re-attach.
     */
    private var initialStateApplied = false
    /**
     * These recording fields change together, only through setActiveRecording, so by, since and
     * state never drift apart.
     */
    private var _isRecordingBy: VksAccount? = null
    private var _isRecordingSince: Long = 0
    /**
     * Stays null until the first onConnected; it both gates the one-time connect work and drives
     * duration.
     */
    private var _startTimestamp: Long? = null
    private var _isRecording: TransitiveBoolean = TransitiveBoolean.OFF

    /**
     * The setter writes the backing field directly, so assigning a non-null value from outside
     * makes any later onConnected return early.
     */
    override var startTimestamp: Long?
        get() = _startTimestamp
        set(value) { _startTimestamp = value }

    // COMMANDS
    override var isSpeakerOn: Boolean = true
        set(value) {
            // The field is set before the refresh so the rebuilt local participant and listeners
            // see the new value; playout is muted with the inverse, so false mutes.
            field = value
            conversation.mediaMuteManager.setAudioPlayoutMuted(!value)
            eventHandler.onMyParticipantChanged()
        }

    /**
     * The initializer does not run the setter, so the camera is not switched here; start()
     * reassigns this property to push the facing to the SDK.
     */
    override var isFrontCamera: Boolean = parameters.options.frontCamera
        set(value) {
            field = value
            conversation.cameraManager.switchCamera(CameraParams(if (value) CameraParams.Facing.FRONT else CameraParams.Facing.BACK))
            eventHandler.onMyParticipantChanged()
        }

    override val isRecording: TransitiveBoolean
        get() = _isRecording

    override val isRecordingBy: VksAccount?
        get() = _isRecordingBy

    override val isRecordingSince: Long
        get() = _isRecordingSince

    /**
     * Read once from the states manager at construction; afterwards the field holds the last value
     * assigned through this setter.
     */
    override var isHandUp: Boolean = conversation.participantStatesManager.isOwnHandRaised
        set(value) {
            field = value
            conversation.participantStatesManager.setOwnHandRaised(value)
            eventHandler.onMyParticipantChanged()
        }

    /**
     * Returns early when the state is unchanged, so a call with the same state but a different
     * author or time keeps the old by and since. For example, OFF then TURNING_ON then ON emits
     * two change events, each with its previous state.
     */
    private fun setActiveRecording(state: TransitiveBoolean, by: VksAccount?, since: Long?) {
        if (_isRecording == state) return

        val prevState = _isRecording
        _isRecordingSince = since ?: 0
        _isRecordingBy = by
        _isRecording = state

        eventHandler.onRecordStateChange(prevState, state, by)
    }

    /**
     * STARTED maps to ON; any other state or a null record maps to OFF, with by null and since
     * null, which becomes 0.
     */
    fun setActiveRecording(recording: VideoSessionMessage.CalculatedInfo.Record?) {
        val recordingState = if (recording?.state == VideoSessionMessage.CalculatedInfo.Record.State.STARTED)
            TransitiveBoolean.ON
        else
            TransitiveBoolean.OFF

        setActiveRecording(recordingState, recording?.startedBy, recording?.startedAt)
    }

    /**
     * A null receiver, a participant that is not usable, or a missing call participant or media
     * settings all yield false rather than throwing.
     */
    private val ConversationParticipant?.safeIsScreenCaptureEnabled: Boolean
        get() = this?.takeIf { it.isUseable }?.callParticipant?.mediaSettings?.isScreenCaptureEnabled ?: false

    // Participants
    override val isScreenSharing: Boolean
        get() = conversation.me.safeIsScreenCaptureEnabled

    /**
     * Invite times are looked up by the call's access key, so all calls sharing that key see the
     * same times.
     */
    override fun getInviteTime(id: ParticipantId): Long? {
        return delegate.getInviteTime(parameters.callId.accessKey, id)
    }

    /**
     * Holds the participant states keyed by ParticipantId; every single-entry change goes through
     * update or remove so the presenter always receives the previous and new state as a pair.
     */
    override val participants = object : ParticipantsController {
        private val items = mutableMapOf<ParticipantId, ParticipantState>()
        // Negative values are clamped, so assigning -3 stores 0.
        override var debugCards = 0
            set(value) {
                field = maxOf(0, value)
            }

        // Returns null when the SDK participant has no external id, and every caller skips such
        // participants. The priority flags are forced to false when the dev feature disables
        // participant priority.
        override fun build(from: ConversationParticipant): ParticipantState? {
            val externalId = from.externalId ?: return null
            val isMe = externalId == myParticipantId

            // The hand-raise time is read only while the hand is raised; otherwise the timestamp
            // is null.
            val raiseTimestamp = conversation.participantStatesManager
                .takeIf { it.isHandRaised(externalId) }
                ?.getHandRaiseTime(externalId)

            val isVideo = from.isVideoEnabled
            val primary = !BuildType.devFeatures.vkVcs.disableParticipantPriority && from.isPrimarySpeaker
            val talking = !BuildType.devFeatures.vkVcs.disableParticipantPriority && from.isTalking
            val screen = from.safeIsScreenCaptureEnabled
            val reason = TribuneReason(raiseTimestamp, isVideo, primary, talking, screen)
            // The local participant is always shown as connected, whatever the SDK reports for it.
            val isOnline = from.isConnected || isMe

            val vcard = vcardProvider.get(externalId)

            return ParticipantState(
                id = externalId,
                name = vcard.displayName,
                avatarUri = vcard.avatarUri,
                role = ParticipantRole.build(from),
                hasAudio = from.isAudioEnabled,
                isConnected = isOnline,
                networkStatus = from.networkStatus,
                tribuneReason = reason
            )
        }

        // Replaces the whole map without sending a change for each entry, sends one all-changed
        // signal, and then resolves guest names, which may later refresh individual entries
        // through the vcard listener.
        override fun forceUpdate() {
            val newItems: Map<ParticipantId, ParticipantState> = conversation.participants.participants.mapNotNull { build(it) }.associateBy { it.id }
            items.clear()
            items.putAll(newItems)
            ui.presenterProxy.onAllParticipantsChanged()
            vcardProvider.resolveGuestNames()
        }

        // Entries missing from the new map are removed first, each reported as a change to null.
        // Then every given state is updated, so it is reported even if it is unchanged. filterNot
        // builds a new map, so removing from items during the loop is allowed.
        override fun set(participants: Map<ParticipantId, ParticipantState>) {
            items.filterNot { participants.containsKey(it.key) }.forEach { remove(it.key) }
            participants.forEach { update(it.value) }
        }

        override fun get(participantId: ParticipantId): ParticipantState? {
            return items[participantId]
        }

        override fun get(vksAccount: VksAccount): ParticipantState? {
            // A linear scan that matches the key's id against vkId and returns the first hit.
            return items.entries.firstOrNull { it.key.id == vksAccount.vkId }?.value
        }

        // put returns the previous value, so a participant new to the map reaches the presenter as
        // a change from null.
        override fun update(value: ParticipantState) {
            val prev = items.put(value.id, value)
            ui.presenterProxy.onParticipantChanged(prev, value)
        }

        // Removing an unknown id is silent and sends nothing to the presenter.
        override fun remove(participantId: ParticipantId) {
            val oldValue = items.remove(participantId)
            if (oldValue != null) ui.presenterProxy.onParticipantChanged(oldValue, null)
        }

        override fun removeAll() {
            items.clear()
            ui.presenterProxy.onRemoveAllParticipants()
        }

        // Returns a copy, so callers cannot mutate the internal map.
        override val all: Map<ParticipantId, ParticipantState> get() = items.toMap()
        // Uses myParticipantId, which falls back to the id in the join parameters.
        override fun me(): ParticipantState? = get(myParticipantId)
    }

    // UI & Renderers
    override val ui: VideoCallUI = object : VideoCallUI {
        // Starts as a no-op listener; only attach and detach change it.
        override var presenter: VideoCall.StateListener = NoopVideoCallStateListener()
            private set
        // The proxy is given a lambda that returns the current value of presenter, not the
        // listener present at construction.
        override val presenterProxy: PresenterProxy = PresenterProxy { presenter }

        // Tracks views this object has initialized; initView allows at most 20 of them, and
        // releaseView frees a slot.
        private val glCounter = mutableSetOf<TextureViewRenderer>()

        // Attaching a no-op listener over a no-op one is ignored. The same listener, or a swap
        // where either side is the no-op, is accepted and replays onCallConnected. A second real
        // presenter is refused: it is logged and onCallEnded(null) goes through the proxy to the
        // presenter already attached.
        override fun attach(listener: VideoCall.StateListener) {
            if (presenter is NoopVideoCallStateListener && listener is NoopVideoCallStateListener) return
            if (presenter == listener || presenter is NoopVideoCallStateListener || listener is NoopVideoCallStateListener) {
                presenter = listener
                presenterProxy.onCallConnected() // send current state
                if (listener is NoopVideoCallStateListener || initialStateApplied) return

                initialStateApplied = true
                // apply the last started recording from the initial call state once
                parameters.initialState.records
                    ?.findLast { it.state == VideoSessionMessage.CalculatedInfo.Record.State.STARTED }
                    ?.let { setActiveRecording(it) }
            } else {
                Log.wtf("check", "VideoCallPresenter cant be replaced\n$currentStackTrace")
                presenterProxy.onCallEnded(null)
            }
        }

        // Only the presenter that is currently attached can detach. Sending an empty list stops
        // all video layouts, and the toast appears only while the call is still running.
        override fun detach(listener: VideoCall.StateListener) {
            if (presenter == listener && presenter !is NoopVideoCallStateListener) {
                setRequiredMediaTracks(listOf())
                presenter = NoopVideoCallStateListener()
                if (!isEnded) App.instance.showToast(App.resources.getString(R.string.videocall_background_notice))
            }
        }

        override fun show(activityContext: Context) {
            activityContext.startActivity(VideoCallActivity.intentToJoinCall(activityContext, parameters))
        }

        // Outside debug the id reads "12345 - VIDEO"; in debug it reads "Alice [12345] - VIDEO",
        // with "[empty]" when no state is known for that participant.
        private fun getId(key: ConversationVideoTrackParticipantKey): String {
            return if (BuildType.devFeatures.vkVcs.debug) {
                val state = participants[key.participantId]
                "${state?.name?.toString() ?: "[empty]"} [${key.participantId.id}] - ${key.type.name}"
            } else {
                "${key.participantId.id} - ${key.type.name}"
            }
        }

        override fun trackId(track: ConversationVideoTrackParticipantKey): String = getId(track)

        // Each track becomes a layout item with the view's size. SCALE_ASPECT_FIT maps to CONTAIN
        // and every other scaling maps to COVER. In debug builds require throws
        // IllegalArgumentException for the own screen-capture track or a non-positive size.
        override fun setRequiredMediaTracks(requiredMedia: List<Pair<ConversationVideoTrackParticipantKey, ParticipantViewState>>) {
            val layouts = requiredMedia.map { (k, state) ->
                require(!BuildType.devFeatures.vkVcs.debug || (k.participantId != myParticipantId || k.type != VideoTrackType.SCREEN_CAPTURE))
                require(!BuildType.devFeatures.vkVcs.debug || (state.size.width > 0 && state.size.height > 0))
                ConversationDisplayLayoutItem(
                    k, VideoDisplayLayout.Builder()
                        .setWidth(state.size.width)
                        .setHeight(state.size.height)
                        .setFit(
                            if (state.scale == RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                                VideoDisplayLayout.Fit.CONTAIN
                            else
                                VideoDisplayLayout.Fit.COVER
                        ).build()
                )
            }

            // More than 15 tracks is only logged; the layouts are still sent.
            if (requiredMedia.size > 15) {
                Log.wtf("check", currentStackTrace)
            }

            Log.d(TAG, "#sendDisplayLayouts - ${layouts.map { it.videoTrackParticipantKey }.map { getId(it) }}")
            conversation.displayLayoutSender.sendDisplayLayouts(layouts)
        }

        // A view that is already initialized is only cleared and is not counted again. A new view
        // is initialized only while fewer than 20 are tracked. When the SDK has no call renderer
        // yet, the view stays uninitialized but the method continues and returns true. An
        // exception or a full counter returns false.
        private fun initView(mediaTrack: ConversationVideoTrackParticipantKey, view: TextureViewRenderer): Boolean {
            if (view.isInitialized) {
                Log.d(TAG, "#initView (clearImage) - ${view.objectSimpleIdentity} - ${getId(mediaTrack)}, size: ${glCounter.size}")
                view.clearImage()
            } else {
                if (glCounter.size < 20) {
                    try {
                        val renderer = conversation.videoRenderManager.callRenderer
                        if (renderer != null) {
                            // The server toggle selects the logging event handler and attaches the
                            // view's frame decorator.
                            if (config.serverToggles.useVcsRendererLogs) {
                                view.init(renderer, view.rendererEventsWithLog, view.frameDecorator)
                            } else {
                                view.init(renderer, view.rendererEvents)
                            }
                            glCounter.add(view)
                            Log.d(TAG, "#initView ${view.objectSimpleIdentity} - ${getId(mediaTrack)}, size: ${glCounter.size}")
                        } else {
                            Log.w(TAG, "#initView ${view.objectSimpleIdentity} - ${getId(mediaTrack)}, renderer not found")
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "#initView exception ${e.message}")
                        return false
                    }
                } else {
                    Log.e(TAG, "#initView превышен лимит числа видеопотоков, size: ${glCounter.size}")
                    return false
                }
            }

            // Frame timers and mirroring are applied to both reused and new views. Only the own
            // camera track mirrors, following isFrontCamera; onMyCameraChanged updates it later.
            view.initFrameTimers(parameters.callId, getId(mediaTrack))
            if (mediaTrack.participantId == myParticipantId && mediaTrack.type == VideoTrackType.VIDEO) {
                view.mirror = isFrontCamera
                Log.d(TAG, "#mirror: $isFrontCamera")
            } else {
                view.mirror = false
            }
            return true
        }

        // Only initialized views are released. The frame decorator is reset only under the same
        // toggle that attached it at init.
        private fun releaseView(view: TextureViewRenderer) {
            if (view.isInitialized) {
                Log.d(TAG, "#releaseView ${view.objectSimpleIdentity}, size: ${glCounter.size}")
                view.release2()
                if (config.serverToggles.useVcsRendererLogs) {
                    view.setFrameDecorator(FrameDecorator.EMPTY)
                }
                glCounter.remove(view)
            }
        }

        // A view already registered for the track returns true without being initialized again.
        // Otherwise a new list is built from a copy and pushed to the SDK through setRenderers.
        // Returns false only when initView fails.
        override fun addMediaTrackRenderer(mediaTrack: ConversationVideoTrackParticipantKey, view: TextureViewRenderer): Boolean {
            val prev = getRenderers(mediaTrack)
            if (prev?.contains(view) == true) {
                Log.d(TAG, "#addMediaTrackRenderer.${view.hashCode()} ignore exists ${getId(mediaTrack)}")
                return true
            } else {
                if (initView(mediaTrack, view)) {
                    val new = prev?.toMutableList() ?: mutableListOf()
                    new.add(view)
                    Log.d(TAG, "#addMediaTrackRenderer.${view.hashCode()} [now: ${new.size}] ${getId(mediaTrack)}")
                    setRenderers(mediaTrack, new)
                    return true
                } else {
                    Log.e(TAG, "#addMediaTrackRenderer.${view.hashCode()} ${getId(mediaTrack)} error on initView")
                    return false
                }
            }
        }

        // When the last view is removed, setRenderers gets an empty list and drops the key.
        override fun removeMediaTrackRenderer(mediaTrack: ConversationVideoTrackParticipantKey, view: TextureViewRenderer) {
            val prev = getRenderers(mediaTrack)
            if (prev?.contains(view) == true) {
                val newList = prev.filterNot { it == view }
                Log.d(TAG, "#removeMediaTrackRenderer.${view.hashCode()} [now: ${newList.size}] - ${getId(mediaTrack)}")
                setRenderers(mediaTrack, newList)
                releaseView(view)
            } else {
                // не удаляем из рендеров, пробуем только освободить ресурсы
                releaseView(view)
                Log.d(TAG, "#removeMediaTrackRenderer.${view.hashCode()} ignore not found ${getId(mediaTrack)}")
            }
        }
    }

    // ParticipantHandler
    private val vcardListener = object : VcardProvider.Listener {
        // Guest vcards are keyed by the participant's external id string.
        override fun onGuestChanged(vcards: Map<String, Vcard>) {
            val participants = conversation.participants.participants.filter { vcards.contains(it.externalId.id) }
            if (participants.isNotEmpty()) eventHandler.onParticipantsChanged(participants)
        }

        override fun onVcardChanged(abonentId: Long, vcard: Vcard) {
            // A participant matches when the abonentId derived from its id equals the updated one.
            val participants = conversation.participants.participants.filter { VksAccount(it.externalId.id).abonentId == abonentId }
            if (participants.isNotEmpty()) eventHandler.onParticipantsChanged(participants)
        }
    }

    /**
     * Property initializers run in declaration order, so vcardListener must stay declared above
     * this line or the provider would receive null.
     */
    private val vcardProvider: VcardProvider = VcardProvider(context, vcardStorage, delegate.suvksApi, parameters, vcardListener)

    /**
     * LinkedHashSet drops duplicate ids and keeps their order. If no current participant matches,
     * changed is empty and onParticipantsChanged then rebuilds all participants.
     */
    private val participantHandsListener =
        ParticipantStatesManager.Listener { _, event ->
            Log.d(TAG, "event - participant state: ${event.changes}")
            val ids = LinkedHashSet(event.changes.map { it.participantId })
            val changed = conversation.participants.participants.filter { ids.contains(it.externalId) }
            eventHandler.onParticipantsChanged(changed)
        }

    // EventHandler
    override val eventHandler = object : VideoCall.EventHandler {
        // Rebuilds the local state from conversation.me and stores it, which sends a change event,
        // then sends the separate my-participant signal.
        override fun onMyParticipantChanged() {
            participants.build(conversation.me)?.run { participants.update(this) }
            ui.presenterProxy.onMyParticipantChanged()
        }

        // Re-applies mirroring to every view showing the own camera track after the camera
        // switches.
        override fun onMyCameraChanged() {
            val key = ConversationVideoTrackParticipantKey.Builder().setParticipantId(myParticipantId).setType(VideoTrackType.VIDEO).build()
            getRenderers(key)?.forEach { it.mirror = isFrontCamera }
        }

        // An empty list means refresh everyone; guest names are resolved after every refresh.
        override fun onParticipantsChanged(changedList: List<ConversationParticipant>) {
            for (it in changedList.takeIfNotEmpty() ?: conversation.participants.participants) {
                participants.build(it)?.let { participants.update(it) }
            }
            vcardProvider.resolveGuestNames()
        }

        override fun onParticipantsRemoved(removed: List<ConversationParticipant>) {
            removed.forEach {
                // Removed participants without an external id are skipped.
                it.externalId?.let { id -> participants.remove(id) }
            }
        }

        // Runs only on the first connect. After a disconnect the timestamp is already set, so a
        // reconnect does not restart the audio session, the timing or the full rebuild.
        override fun onConnected() {
            if (_startTimestamp != null) return
            _startTimestamp = System.currentTimeMillis()
            audioMediator.callsHandler.onConnected(callId = parameters.callId.id)
            participants.forceUpdate()
            ui.presenterProxy.onCallConnected()
        }

        override fun onDisconnected() {
            ui.presenterProxy.onCallDisconnected()
        }

        override fun onCallEnd(reason: ConversationEndReason) {
            // Marked ended first, so isEnded is true for everything that follows, including the
            // detach toast check.
            _isEnded = true
            // release resources
            stopScreenSharing()
            participants.removeAll()

            // Only an Error end reason carries a throwable; normal endings pass null to the
            // presenter and show no dialog.
            val ex = (reason as? ConversationEndReason.Error)?.throwable
            ui.presenterProxy.onCallEnded(ex)

            conversation.release()

            stopAudioSession()
            VideoCallForegroundService.hide(parameters)
            vcardProvider.eraseAll()

            SentryVkVideoCall.existingCall(parameters.callId)?.finishCall(reason.toString(), ex)

            delegate.onCallEnded(this@VideoCallImpl)

            // The ready-recording notification is shown only when this user started the recording.
            if (isRecordingBy?.vkId == myParticipantId.id) {
                val intent = MainActivity.Companion.openCallHistoryIntent(context, null)
                // A unique request code keeps each pending intent distinct; FLAG_UPDATE_CURRENT is
                // combined with the receiver's immutable flag.
                val pending = PendingIntent.getActivity(
                    /* context = */ context,
                    /* requestCode = */ generateUniqueInt(),
                    /* intent = */ intent,
                    /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
                )
                VksRecordNotifications.show(
                    context = context,
                    tag = VksRecordNotifications.tagForRecord(""),
                    title = getStringValue(R.string.videocall_alert_recording),
                    text = getStringValue(R.string.videocall_alert_recording_ready),
                    showIntent = pending,
                    positiveRes = R.string.action_proceed_to,
                    positiveIntent = pending,
                    autoCancel = true
                )
            }

            if (ex != null) {
                // The dialog is posted to the UI handler rather than shown directly from this
                // callback.
                uiHandler.post {
                    ServiceAlertDialog.show(App.instance, context.getString(R.string.make_videocall), ex.uiString(), -1, "")
                }
            }
        }

        override fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?) {
            ui.presenterProxy.onRecordStateChange(prevState, state, by)
        }

        // Only accounts not already in the map get a placeholder: an offline OTHER participant
        // built from vkId with no audio. Afterwards guest names are resolved so the placeholders
        // can be named.
        override fun onInvite(invitedVksAccounts: Map<VksAccount, Long>) {
            invitedVksAccounts.forEach {
                val account = it.key
                val timestamp = it.value
                if (participants[account] == null) {
                    val participantId = ParticipantId(account.vkId, false, 0)
                    val vcard = vcardProvider.get(participantId)
                    val state =
                        ParticipantState(
                            id = participantId,
                            name = vcard.displayName,
                            avatarUri = vcard.avatarUri,
                            role = ParticipantRole.OTHER,
                            hasAudio = false,
                            isConnected = false,
                            NetworkStatus.GOOD,
                            TribuneReason.EMPTY
                        )
                    ui.presenterProxy.onInvite(state, timestamp)
                }
            }
            vcardProvider.resolveGuestNames()
        }

        // Builds the same placeholder as onInvite, but does not resolve guest names afterwards.
        override fun onInviteTimeout(vksAccounts: Set<VksAccount>) {
            vksAccounts.forEach { account ->
                if (participants[account] == null) {
                    val participantId = ParticipantId(account.vkId, false, 0)
                    val vcard = vcardProvider.get(participantId)
                    val state =
                        ParticipantState(
                            id = participantId,
                            name = vcard.displayName,
                            avatarUri = vcard.avatarUri,
                            role = ParticipantRole.OTHER,
                            hasAudio = false,
                            isConnected = false,
                            NetworkStatus.GOOD,
                            TribuneReason.EMPTY
                        )
                    ui.presenterProxy.onInviteTimeout(state)
                }
            }
        }
    }

    // LogInterceptor
    override val logInterceptor = VideoCall.LogInterceptor { tag, message, throwable ->
        // RtcCommands
        // <- {"response":"update-display-layout","errorCodeByParticipantId":{"u<id>:1":603},"commandId":1,"type":"response"}
        if (tag == "RtcCommands") {
            // Handles only incoming update-display-layout responses whose error map is not empty.
            // The empty case is recognized by an empty error map right after the response name.
            if (message.startsWith("<- ")) {
                if (message.contains("\"response\":\"update-display-layout\",\"errorCodeByParticipantId\":")) {
                    if (!message.contains("\"response\":\"update-display-layout\",\"errorCodeByParticipantId\":{}")) {
                        // Maps USER-type participants by their internal numeric id so they can be
                        // matched against the error keys.
                        val users = conversation.participants
                            .filter { it.internalId.type == CallParticipant.ParticipantId.Type.USER }
                            .associateBy { it.internalId.id }

                        val frames = LinkedHashMap<String, String>()
                        try {
                            // The "<- " prefix is removed before the text is parsed as JSON.
                            val errors = serializer.asJson(message.removePrefix("<- "))["errorCodeByParticipantId"]?.jsonObject
                            errors?.entries?.forEach { entry ->
                                // keys look like "u<id>:<n>"
                                val userKey = entry.key.substringBefore(":")
                                // "u42:1" gives "u42" and then 42. A key without the u prefix, or
                                // with a non-numeric id, falls back to 0.
                                val id = if (userKey.startsWith("u")) userKey.substringAfter("u").toLongOrNull() ?: 0L else 0L
                                // A code that is not an integer is recorded as 0.
                                val code = entry.value.jsonPrimitive.intOrNull ?: 0
                                users[id]?.let { participant ->
                                    frames["${if (BuildType.devFeatures.vkVcs.debug) "\"${vcardProvider.get(participant.externalId).displayName}\": ${participant.externalId.id}" else participant.externalId.id}"] = "${entry.key} : $code"
                                }
                            }
                        } catch (ex: Throwable) {
                            // A parse failure is only logged; whatever entries were collected are
                            // still reported below.
                            Log.e(this@VideoCallImpl::class.nameTag, ex)
                        }

                        Log.e(TAG, "FRAMES# rtc[update-display-layout] error $message")
                        Log.e(TAG, "FRAMES# $frames")
                        // The report to the call tracker is posted to the UI handler.
                        uiHandler.post {
                            SentryVkVideoCall.existingCall(parameters.callId)?.onDisplayLayoutError(frames)
                        }
                    }
                }
            }
        }
    }

    override val myParticipantId: ParticipantId
        get() = conversation.participants.me.externalId ?: parameters.myParticipantId

    override val isEnded: Boolean
        get() = _isEnded || conversation.isDestroyed

    override val myRole: ParticipantRole
        get() = ParticipantRole.build(conversation.me)

    override var isMicOn: Boolean
        get() = conversation.microphoneManager.isMicEnabled
        set(value) {
            conversation.microphoneManager.setMicEnabled(value)
            eventHandler.onMyParticipantChanged()
        }

    override var isCameraOn: Boolean
        get() = conversation.cameraManager.isCameraEnabled
        set(value) {
            conversation.cameraManager.setCameraEnabled(value)
            eventHandler.onMyParticipantChanged()
        }

    override val duration: Long?
        get() = _startTimestamp?.let {
            // Milliseconds since the first connect; null before that.
            System.currentTimeMillis() - it
        }

    override fun startScreenSharing(context: Context, mediaProjectionData: Intent) {
        // Runs on the main thread and suspends on signal.receive() until the projection service
        // calls didStart. Capture is enabled only if it is not already on, then the local
        // participant is refreshed.
        launchOnMain {
            // waits until the projection service reports that it has started
            val signal = Channel<Boolean>()
            MediaProjectionService.start(
                object : MediaProjectionService.Delegate {
                    override fun didStart() {
                        signal.trySend(true)
                    }

                    override fun shouldStop() {
                        // A stop request from the service goes through stopScreenSharing, which
                        // stops the service too.
                        stopScreenSharing()
                    }

                    override fun showCallIntent(): Intent {
                        return VideoCallActivity.intentToJoinCall(context, parameters)
                    }
                }
            )
            signal.receive()
            if (!conversation.me.safeIsScreenCaptureEnabled) {
                conversation.screenCaptureManager.setScreenCaptureEnabled(true, false)
            }
            ui.presenterProxy.onMyParticipantChanged()

            App.instance.showToast(App.resources.getString(R.string.videocall_screen_sharing_started))
        }
    }

    override fun stopScreenSharing() {
        // Capture is disabled, and the toast shown, only while sharing. The refresh and the
        // service stop always run, including from onCallEnd when nothing was shared.
        if (conversation.me.safeIsScreenCaptureEnabled) {
            conversation.screenCaptureManager.setScreenCaptureEnabled(false, false)
            App.instance.showToast(App.resources.getString(R.string.videocall_screen_sharing_stopped))
        }
        ui.presenterProxy.onMyParticipantChanged()
        MediaProjectionService.stop()
    }

    // LifeCycle
    override fun start() {
        // Order matters: audio is registered before the connect, the hand listener before any
        // state arrives, and the options go through the setters so each one reaches the SDK. The
        // participant rebuild and the foreground service come last.
        Log.d(TAG, "#start")

        startAudioSession()

        conversation.init()
        conversation.connect()

        conversation.participantStatesManager.addHandListener(participantHandsListener)

        applyEglContext()

        isMicOn = parameters.options.micOn
        isFrontCamera = parameters.options.frontCamera
        isCameraOn = parameters.options.cameraOn

        applyNoiseSuppression()

        eventHandler.onMyParticipantChanged()
        participants.forceUpdate()

        VideoCallForegroundService.show(parameters)
    }

    private fun applyEglContext() {
        // Retries every 500 ms until the EGL context exists, and stops once the conversation is
        // destroyed.
        if (conversation.isDestroyed) {
            return
        }

        val eglContext = conversation.videoRenderManager.eglBaseContext
        if (eglContext != null) {
            CameraFrameEffect.interceptor.setEglContext(context = eglContext)
        } else {
            // the context is not ready yet, retry later
            uiHandler.postDelayed({ applyEglContext() }, 500L)
        }
    }

    private fun startAudioSession() {
        // The call is added only if the audio handler does not know it yet, so a repeated start
        // does not register it twice.
        if (audioMediator.callsHandler.getCall(callId = parameters.callId.id) == null) {
            val info = CallsHandler.CallInfo(
                callId = parameters.callId.id,
                callType = CallsHandler.CallInfo.Type.VIDEO_OUTGOING,
                state = AudioUseCase.DEFAULT
            )
            audioMediator.callsHandler.addCall(info)
        }
    }

    private fun stopAudioSession() {
        audioMediator.callsHandler.removeCall(parameters.callId.id)
    }

    /**
     * Local hangup: records the drop, clears participants, hangs up with HUNGUP without ending the
     * call for everyone, removes the hand listener and releases the conversation.
     */
    override fun hangup(reason: String) {
        SentryVkVideoCall.existingCall(parameters.callId)?.dropCall(reason)

        participants.removeAll()

        Log.d(TAG, "hangup call: $reason")
        val prms = HangupParameters.Builder().setReason(HangupReason.HUNGUP).setEndCallForAllThroughExternalApiCalled(false).build()
        conversation.hangup(prms)
        conversation.participantStatesManager.removeHandListener(participantHandsListener)
        conversation.release()
    }

    override fun mute(id: ParticipantId) {
        conversation.setMuteState(id, true)
    }

    override fun kick(id: ParticipantId) {
        // Only a participant found by external id is removed, and it is dropped from the local map
        // at once rather than waiting for an SDK event.
        conversation.participants.firstOrNull { it.externalId == id }?.let { participant ->
            conversation.removeParticipant(id, false)
            eventHandler.onParticipantsRemoved(listOf(participant))
        }
    }

    // COMMANDS
    @Throws(AppException.IllegalArgument::class)
    override suspend fun toggleRecord(on: Boolean) {
        Log.d(TAG, "toggleRecord(${parameters.callId}, $on)")
        val prevIsRecording = isRecording
        val prevIsRecordingBy = isRecordingBy
        val prevIsRecordingSince = isRecordingSince
        // Returns when already on or heading to the requested state. For example, ON with on=true
        // returns, while OFF with on=true sets TURNING_ON and then ON.
        when (isRecording) {
            TransitiveBoolean.TURNING_ON, TransitiveBoolean.ON -> {
                if (on == true) return
            }

            TransitiveBoolean.TURNING_OFF, TransitiveBoolean.OFF -> {
                if (on == false) return
            }
        }
        // The transitional state is shown before the API call and the final state after it, both
        // authored by this user at the current UTC time.
        try {
            setActiveRecording(state = TransitiveBoolean.turningTo(on), by = VksAccount(parameters.myId), since = Clock.utc())
            delegate.suvksApi.toggleRecording(parameters.callId, on)
            setActiveRecording(state = TransitiveBoolean.fromBoolean(on), by = VksAccount(parameters.myId), since = Clock.utc())
        } catch (ex: Throwable) {
            Log.e(TAG, "toggleRecord(${parameters.callId}, $on), isRec: $isRecording, isBy: $isRecordingBy, ex: $ex")
            // On failure the previous state, author and time are restored only when
            // isRecording.asBoolean is null; the exception is then rethrown.
            if (isRecording.asBoolean == null) {
                setActiveRecording(prevIsRecording, prevIsRecordingBy, prevIsRecordingSince)
            }
            throw ex
        }
    }

    override suspend fun getRecordLinks(recordId: String): RecordLink {
        return delegate.suvksApi.getRecordLinks(recordId)
    }

    override fun applyNoiseSuppression() {
        val newState = NoiseSuppressorActiveState.EnhancerKind.PIPELINE
        val prevState = conversation.noiseSuppressionManager.nsActiveState?.kind
        val backendSettings = settings.appSettings.calls.noiseSuppression
        Log.i(TAG, "#start noiseSuppressionManager old: $prevState, new: $newState, mode: $backendSettings")
        // Mode 0 enables server basic, server ANN and client platform suppression; mode 1 only
        // disables client platform suppression; any other value leaves the parameters untouched.
        // newState is only logged.
        when (backendSettings) {
            0 -> {
                conversation.noiseSuppressionManager.setNoiseSuppressionParams { builder ->
                    builder
                        .setServersideBasic(true)
                        .setServersideAnn(true)
                        .setClientsidePlatform(true) // Клиентский платформенный шумодав AudioEffects
                        .build()
                }
            }

            1 -> {
                conversation.noiseSuppressionManager.setNoiseSuppressionParams { builder ->
                    builder
                        .setClientsidePlatform(false)
                        .build()
                }
            }
        }
    }

    private fun getRenderers(mediaTrack: ConversationVideoTrackParticipantKey): List<TextureViewRenderer>? {
        // Reads the local mirror of the views last handed to the SDK for a track.
        return fixedRenderers[mediaTrack]
    }

    private fun setRenderers(mediaTrack: ConversationVideoTrackParticipantKey, views: List<TextureViewRenderer>?) {
        // A null or empty list removes the key locally, but the SDK still receives that list so it
        // can drop the track's renderers.
        if (views.isNullOrEmpty()) {
            fixedRenderers.remove(mediaTrack)
        } else {
            fixedRenderers[mediaTrack] = views
        }
        conversation.videoRenderManager.setRenderers(mediaTrack, views)
    }

    /**
     * Keyed by track; it is accessed only inside methods, so declaring it last does not matter at
     * runtime.
     */
    private val fixedRenderers = mutableMapOf<ConversationVideoTrackParticipantKey, List<TextureViewRenderer>>()
}
