// Stand-in for the video-call SDK (not served by any registry): raised hands in a conversation. The
// room keeps them, so every connected conversation sees the same hands and hears each change.
package ru.ok.android.externcalls.sdk.participant.state

import java.util.concurrent.CopyOnWriteArraySet
import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.id.ParticipantId

class ParticipantStatesManager internal constructor(private val conversation: Conversation) {
    fun interface Listener {
        fun onParticipantStatesChanged(manager: ParticipantStatesManager, event: Event)
    }

    class Event(val changes: List<Change>)
    class Change(val participantId: ParticipantId, val isHandRaised: Boolean)

    private val handListeners = CopyOnWriteArraySet<Listener>()

    private val hands: MutableMap<ParticipantId, Long>?
        get() = conversation.room?.hands

    val isOwnHandRaised: Boolean
        get() = isHandRaised(conversation.me.externalId)

    fun isHandRaised(id: ParticipantId): Boolean = hands?.containsKey(id) == true

    /** Milliseconds since the epoch when the hand went up; null while it is down. */
    fun getHandRaiseTime(id: ParticipantId): Long? = hands?.get(id)

    fun setOwnHandRaised(raised: Boolean) {
        val hands = hands ?: return
        val id = conversation.me.externalId
        if (raised == hands.containsKey(id)) return
        if (raised) hands[id] = System.currentTimeMillis() else hands.remove(id)
        val event = Event(listOf(Change(id, raised)))
        conversation.room?.members?.forEach { it.participantStatesManager.notifyListeners(event) }
    }

    fun addHandListener(listener: Listener) {
        handListeners.add(listener)
    }

    fun removeHandListener(listener: Listener) {
        handListeners.remove(listener)
    }

    private fun notifyListeners(event: Event) = handListeners.forEach { it.onParticipantStatesChanged(this, event) }
}
