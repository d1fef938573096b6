/*
 * Passes chat messages arriving from the call on to registered chat listeners. Each message coming
 * through onNewMessage is converted with InboundMessageMapper against the participant store before
 * it reaches a listener.
 */
package ru.ok.android.externcalls.sdk.chat.internal.listener

import java.util.concurrent.CopyOnWriteArraySet

import ru.ok.android.externcalls.sdk.chat.listener.ChatManagerListener
import ru.ok.android.externcalls.sdk.chat.message.InboundMessageMapper
import ru.ok.android.externcalls.sdk.participant.collection.ParticipantStore
import ru.ok.android.webrtc.chat.message.InboundMessage
import ru.ok.android.webrtc.listeners.CallChatListener

internal class ChatListenerManagerImpl(private val participantStore: ParticipantStore) :
    ChatListenerManager, CallChatListener {
    /**
     * A copy-on-write set lets listeners be added or removed while a message is being delivered,
     * and adding the same listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<ChatManagerListener>()

    override fun addListener(listener: ChatManagerListener) {
        this.listeners.add(listener)
    }

    override fun removeListener(listener: ChatManagerListener) {
        this.listeners.remove(listener)
    }

    override fun onNewMessage(message: InboundMessage) {
        // The message is mapped once for each listener, so with no listeners nothing is converted.
        listeners.forEach { listener ->
            listener.onNewMessage(
                InboundMessageMapper.fromInternal(message, participantStore)
            )
        }
    }
}
