/*
 * Receives conversation events from the calls SDK, logs most of them under the given tag, and
 * forwards them to the eventHandler of the VideoCall currently assigned to call. Participant
 * additions, changes, updates and role, pin and state changes become onParticipantsChanged, and
 * removals become onParticipantsRemoved. Local media, camera-busy and microphone events become
 * onMyParticipantChanged. Accept and connect both map to onConnected, and end and destroy both map
 * to onCallEnd with their reason. Network-status reports are de-duplicated per participant, and
 * while call is null no event reaches a handler.
 */
package ellevio.mango.vkcalls.classes

import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.events.destroy.ConversationDestroyedInfo
import ru.ok.android.externcalls.sdk.events.end.ConversationEndInfo
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.participant.NetworkStatus
import ellevio.mango.vkcalls.VideoCall
import ellevio.singletons.Log

class SimpleEventListener(private val TAG: String) : ConversationEventsListener {
    companion object {
        private const val NETWORK_BAD_ONLY = true
    }

    var call: VideoCall? = null
        set(value) {
            field = value
            lastNetworkState = mutableMapOf()
        }

    /**
     * Сохранение последнего состояния сети для того, чтобы не посылать лишние события,
     * когда состояние не поменялось
     */
    private var lastNetworkState: MutableMap<ParticipantId, NetworkStatus> = mutableMapOf()

    override fun onParticipantsAdded(participants: List<ConversationParticipant>) {
        Log.d(TAG, "event - onParticipantsAdded: $participants")
        call?.eventHandler?.onParticipantsChanged(participants)
    }

    override fun onParticipantsChanged(participants: List<ConversationParticipant>) {
        Log.d(TAG, "event - onParticipantsChanged: $participants")
        call?.eventHandler?.onParticipantsChanged(participants)
    }

    override fun onParticipantsRemoved(participants: List<ConversationParticipant>) {
        Log.d(TAG, "event - onParticipantsRemoved: $participants")
        call?.eventHandler?.onParticipantsRemoved(participants)
    }

    override fun onParticipantsUpdated(participants: Collection<ConversationParticipant?>) {
        Log.d(TAG, "event - onParticipantsUpdated: $participants")
        // The SDK may pass null entries here, and they are dropped before forwarding.
        call?.eventHandler?.onParticipantsChanged(participants.filterNotNull())
    }

    override fun onRolesChanged(conversationParticipant: ConversationParticipant?) {
        // A null participant ends the callback with nothing logged or forwarded.
        conversationParticipant ?: return
        Log.d(TAG, "event - onParticipantsUpdated: $conversationParticipant")
        call?.eventHandler?.onParticipantsChanged(listOf(conversationParticipant))
    }

    override fun onPinChanged(conversationParticipant: ConversationParticipant?, byMe: Boolean) {
        conversationParticipant ?: return
        Log.d(TAG, "event - onParticipantsUpdated: $conversationParticipant")
        call?.eventHandler?.onParticipantsChanged(listOf(conversationParticipant))
    }

    override fun onStateChanged(id: ConversationParticipant, newState: CallParticipant.ParticipantState) {
        Log.d(TAG, "event - onStateChanged: $id")
        // Only the participant is forwarded, not newState.
        call?.eventHandler?.onParticipantsChanged(listOf(id))
    }

    override fun onLocalMediaChanged() {
        Log.d(TAG, "event – onLocalMediaChanged")
        call?.eventHandler?.onMyParticipantChanged()
    }

    override fun onCameraChanged() {
        Log.d(TAG, "event – onCameraChanged")
        // Camera changes go to onMyCameraChanged, while the other local media events use
        // onMyParticipantChanged.
        call?.eventHandler?.onMyCameraChanged()
    }

    override fun onCallAccepted() {
        Log.d(TAG, "event – onCallAccepted")
        // Accepting the call is reported to the handler exactly like onConnected below.
        call?.eventHandler?.onConnected()
    }

    override fun onCameraBusy() {
        Log.d(TAG, "event – onCameraBusy")
        call?.eventHandler?.onMyParticipantChanged()
    }

    override fun onMicrophoneForciblyMuted() {
        Log.d(TAG, "event – onMicrophoneForciblyMuted")
        call?.eventHandler?.onMyParticipantChanged()
    }

    override fun onMicChanged(mute: Boolean) {
        // The mute flag is not passed on; the handler only learns that its own participant
        // changed.
        Log.d(TAG, "event – onMicChanged")
        call?.eventHandler?.onMyParticipantChanged()
    }

    override fun onConnected() {
        Log.d(TAG, "event – onConnected")
        call?.eventHandler?.onConnected()
    }

    override fun onDisconnected() {
        Log.d(TAG, "event – onDisconnected")
        call?.eventHandler?.onDisconnected()
    }

    override fun onCallParticipantsNetworkStatusChanged(participants: List<ConversationParticipant>) {
        // MEDIUM считаем как GOOD.

        val filteredParticipants = participants.filterNot {
            // MEDIUM is folded into GOOD so that moving between the two is not a change. For
            // example, a cached GOOD followed by a MEDIUM report filters the participant out.
            val networkStatus = it.networkStatus.let { status ->
                if (status == NetworkStatus.MEDIUM) {
                    NetworkStatus.GOOD
                } else {
                    // A null status for a participant throws a NullPointerException here and
                    // aborts the whole batch.
                    status!!
                }
            }

            // The cache is keyed by externalId and written only on a change. A participant
            // therefore passes the filter when its first status arrives or when its folded status
            // differs from the recorded one.
            if (lastNetworkState[it.externalId] != networkStatus) {
                lastNetworkState[it.externalId] = networkStatus
                false
            } else {
                true
            }
        }

        // When every reported status matches the cache, nothing is logged or forwarded.
        if (filteredParticipants.isNotEmpty()) {
            Log.d(TAG, "event – onCallParticipantsNetworkStatusChanged $filteredParticipants")
            // The forwarded participants keep their own networkStatus, MEDIUM included, because
            // the folding only affects the comparison.
            call?.eventHandler?.onParticipantsChanged(filteredParticipants)
        }
    }

    override fun onCallEnded(conversationEndInfo: ConversationEndInfo) {
        Log.d(TAG, "event – onCallEnded ${conversationEndInfo.reason}")
        // End and destroy both reach onCallEnd with their own reason, so the handler cannot tell
        // them apart by the method called.
        call?.eventHandler?.onCallEnd(conversationEndInfo.reason)
    }

    override fun onDestroyed(conversationDestroyedInfo: ConversationDestroyedInfo) {
        Log.d(TAG, "event – onDestroyed ${conversationDestroyedInfo.reason}")
        call?.eventHandler?.onCallEnd(conversationDestroyedInfo.reason)
    }
}
