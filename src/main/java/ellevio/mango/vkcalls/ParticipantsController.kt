/*
 * Contract for a store of participant states keyed by participant id, readable by id, by account
 * or as a whole map, and changed by replacing, updating or removing entries.
 */
package ellevio.mango.vkcalls

import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.id.ParticipantId

interface ParticipantsController {
    fun me(): ParticipantState?
    operator fun get(participantId: ParticipantId): ParticipantState?
    operator fun get(vksAccount: VksAccount): ParticipantState?
    val all: Map<ParticipantId, ParticipantState>
    /**
     * May return null when no state can be built from the given participant.
     */
    fun build(from: ConversationParticipant): ParticipantState?

    fun set(participants: Map<ParticipantId, ParticipantState>)
    fun update(value: ParticipantState)
    fun remove(participantId: ParticipantId)
    fun removeAll()
    var debugCards: Int
    fun forceUpdate()
}
