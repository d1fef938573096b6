// Stand-in for the video-call SDK (not served by any registry): the participants a conversation sees.
package ru.ok.android.externcalls.sdk.participant.collection

import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.id.ParticipantId

/** Everyone connected to the conversation's room, own entry included; only the own entry before connecting. */
class ParticipantStore internal constructor(private val conversation: Conversation) : Iterable<ConversationParticipant> {
    val me: ConversationParticipant get() = conversation.me

    val participants: List<ConversationParticipant>
        get() = conversation.room?.members?.map { it.me } ?: listOf(conversation.me)

    fun get(id: ParticipantId): ConversationParticipant? = participants.firstOrNull { it.externalId == id }

    override fun iterator(): Iterator<ConversationParticipant> = participants.iterator()
}
