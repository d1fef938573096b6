// Stand-in for the video-call SDK (not served by any registry): a video conversation. No media server
// is rebuilt: conversations that join the same link in this process meet in one room, see each other
// come and go, mute, share screen, raise hands and hang up, and their listeners hear those changes.
package ru.ok.android.externcalls.sdk

import org.webrtc.EglBase
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.events.destroy.ConversationDestroyedInfo
import ru.ok.android.externcalls.sdk.events.end.ConversationEndInfo
import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.externcalls.sdk.layout.ConversationDisplayLayoutItem
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.externcalls.sdk.participant.collection.ParticipantStore
import ru.ok.android.externcalls.sdk.participant.state.ParticipantStatesManager
import ru.ok.android.externcalls.sdk.ui.TextureViewRenderer
import ru.ok.android.webrtc.CapturedFrameInterceptor
import ru.ok.android.webrtc.MutableMediaSettings
import ru.ok.android.webrtc.enumerator.camera.CameraParams
import ru.ok.android.webrtc.events.destroy.HangupReasonMapper
import ru.ok.android.webrtc.hangup.HangupParameters
import ru.ok.android.webrtc.noisesuppressor.NoiseSuppressionParams
import ru.ok.android.webrtc.noisesuppressor.NoiseSuppressorActiveState
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.screenshare.ScreenCapturePermissionProvider

/** The conversations connected under one link, and their raised hands. */
internal class Room(val link: String) {
    val members = mutableListOf<Conversation>()
    val hands = LinkedHashMap<ParticipantId, Long>()

    companion object {
        private val rooms = HashMap<String, Room>()
        private var lastInternalId = 0L

        @Synchronized
        fun join(link: String, conversation: Conversation): Room =
            rooms.getOrPut(link) { Room(link) }.also { it.members.add(conversation) }

        @Synchronized
        fun leave(room: Room, conversation: Conversation): Boolean {
            val removed = room.members.remove(conversation)
            if (room.members.isEmpty()) rooms.remove(room.link)
            return removed
        }

        @Synchronized
        fun nextInternalId() = ++lastInternalId
    }
}

class Conversation internal constructor(
    private val link: String,
    myId: ParticipantId,
    startWithVideo: Boolean,
    private val listener: ConversationEventsListener,
    val frameInterceptor: CapturedFrameInterceptor?,
    private val screenCapturePermissions: ScreenCapturePermissionProvider? = null,
) {
    val me = ConversationParticipant(
        myId,
        CallParticipant(
            CallParticipant.ParticipantId(Room.nextInternalId(), CallParticipant.ParticipantId.Type.USER),
            MutableMediaSettings(isAudioEnabled = true, isVideoEnabled = startWithVideo)
        )
    )

    internal var room: Room? = null
        private set

    val participants = ParticipantStore(this)
    val participantStatesManager = ParticipantStatesManager(this)
    val mediaMuteManager = MediaMuteManager()
    val cameraManager = CameraManager()
    val microphoneManager = MicrophoneManager()
    val screenCaptureManager = ScreenCaptureManager()
    val displayLayoutSender = DisplayLayoutSender()
    val videoRenderManager = VideoRenderManager()
    val noiseSuppressionManager = NoiseSuppressionManager()

    var isInited = false
        private set
    var isEnded = false
        private set
    var isDestroyed = false
        private set

    fun init() {
        isInited = true
    }

    /** Enters the link's room: the first one in creates the conversation; everyone is told who is there. */
    fun connect() {
        if (room != null || isEnded || isDestroyed) return
        val joined = Room.join(link, this)
        room = joined
        me.isConnected = true
        me.isCreator = joined.members.size == 1
        me.isAdmin = me.isCreator
        val others = joined.members.filter { it !== this }
        listener.onConnected()
        if (others.isNotEmpty()) listener.onParticipantsAdded(others.map { it.me })
        others.forEach { it.listener.onParticipantsAdded(listOf(me)) }
    }

    fun hangup(parameters: HangupParameters) {
        if (parameters.isEndCallForAllThroughExternalApiCalled) {
            room?.members?.filter { it !== this }?.forEach { it.end(ConversationEndReason.EndedForAll) }
        }
        end(HangupReasonMapper.getCallEndReason(parameters.reason) ?: ConversationEndReason.Hangup)
    }

    /**
     * Frees the conversation; one released while connected leaves the room and reports it destroyed.
     * One that never connected goes quietly.
     */
    fun release() {
        if (isDestroyed) return
        isDestroyed = true
        if (!isEnded) {
            isEnded = true
            val wasConnected = room != null
            leave()
            if (wasConnected) listener.onDestroyed(ConversationDestroyedInfo(ConversationEndReason.Hangup))
        }
    }

    /** Mutes another participant's microphone; that participant is told it was muted, the others see the change. */
    fun setMuteState(id: ParticipantId, mute: Boolean) {
        val target = room?.members?.firstOrNull { it.me.externalId == id } ?: return
        if (!mute || !target.me.isAudioEnabled) return
        target.me.callParticipant.mediaSettings.isAudioEnabled = false
        target.listener.onMicrophoneForciblyMuted()
        target.notifyOthersChanged()
    }

    /** Ends another participant's call: removed, or banned. */
    fun removeParticipant(id: ParticipantId, ban: Boolean) {
        val target = room?.members?.firstOrNull { it.me.externalId == id && it !== this } ?: return
        target.end(if (ban) ConversationEndReason.Banned else ConversationEndReason.RemovedFromCall)
    }

    private fun end(reason: ConversationEndReason) {
        if (isEnded) return
        isEnded = true
        leave()
        listener.onCallEnded(ConversationEndInfo(reason))
    }

    private fun leave() {
        val left = room ?: return
        left.hands.remove(me.externalId)
        Room.leave(left, this)
        room = null
        me.isConnected = false
        left.members.forEach { it.listener.onParticipantsRemoved(listOf(me)) }
    }

    private fun notifyOthersChanged() {
        room?.members?.filter { it !== this }?.forEach { it.listener.onParticipantsChanged(listOf(me)) }
    }

    private val mediaSettings get() = me.callParticipant.mediaSettings

    inner class MediaMuteManager {
        var isPlayoutMuted = false
            private set

        /**
         * Only records the flag. No incoming audio plays here, so nothing is silenced, whereas the
         * SDK mutes the call's playback.
         */
        fun setAudioPlayoutMuted(muted: Boolean) {
            isPlayoutMuted = muted
        }
    }

    inner class CameraManager {
        var cameraParams = CameraParams(CameraParams.Facing.FRONT)
            private set

        val isCameraEnabled: Boolean get() = mediaSettings.isVideoEnabled

        fun setCameraEnabled(enabled: Boolean) {
            if (mediaSettings.isVideoEnabled == enabled) return
            mediaSettings.isVideoEnabled = enabled
            notifyOthersChanged()
        }

        /**
         * No camera is opened. Unlike the SDK, which moves capture to the other camera, this
         * stores the params and reports the change.
         */
        fun switchCamera(params: CameraParams) {
            if (cameraParams == params) return
            cameraParams = params
            listener.onCameraChanged()
        }
    }

    inner class MicrophoneManager {
        val isMicEnabled: Boolean get() = mediaSettings.isAudioEnabled

        fun setMicEnabled(enabled: Boolean) {
            if (mediaSettings.isAudioEnabled == enabled) return
            mediaSettings.isAudioEnabled = enabled
            notifyOthersChanged()
        }
    }

    /** The screen is captured only with the media projection grant that the app hands in through the factory. */
    inner class ScreenCaptureManager {
        fun setScreenCaptureEnabled(enabled: Boolean, withAudio: Boolean) {
            if (mediaSettings.isScreenCaptureEnabled == enabled) return
            if (enabled && screenCapturePermissions?.getPermissions() == null) return
            mediaSettings.isScreenCaptureEnabled = enabled
            notifyOthersChanged()
        }
    }

    /** Keeps the layouts last asked for; no server receives them. */
    inner class DisplayLayoutSender {
        var layouts: List<ConversationDisplayLayoutItem> = emptyList()
            private set

        fun sendDisplayLayouts(items: List<ConversationDisplayLayoutItem>) {
            layouts = items.toList()
        }
    }

    /** No GL renderer is rebuilt, so there is no renderer or EGL context; views are only recorded. */
    inner class VideoRenderManager {
        val callRenderer: EglBase.Context? get() = null
        val eglBaseContext: EglBase.Context? get() = null
        val renderers = HashMap<ConversationVideoTrackParticipantKey, List<TextureViewRenderer>>()

        fun setRenderers(key: ConversationVideoTrackParticipantKey, views: List<TextureViewRenderer>?) {
            if (views.isNullOrEmpty()) renderers.remove(key) else renderers[key] = views.toList()
        }
    }

    inner class NoiseSuppressionManager {
        var params = NoiseSuppressionParams(isServersideBasic = false, isServersideAnn = false, isClientsidePlatform = false)
            private set
        var nsActiveState: NoiseSuppressorActiveState? = null
            private set

        fun setNoiseSuppressionParams(block: (NoiseSuppressionParams.Builder) -> NoiseSuppressionParams) {
            params = block(NoiseSuppressionParams.Builder(params))
            nsActiveState = NoiseSuppressorActiveState(
                when {
                    params.isServersideBasic || params.isServersideAnn -> NoiseSuppressorActiveState.EnhancerKind.PIPELINE
                    params.isClientsidePlatform -> NoiseSuppressorActiveState.EnhancerKind.PLATFORM
                    else -> NoiseSuppressorActiveState.EnhancerKind.NONE
                }
            )
        }
    }
}
