package ellevio.mango.vkcalls

import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.id.ParticipantId

interface ParticipantsController {
    fun me(): ParticipantState?
    fun get(participantId: ParticipantId): ParticipantState?
    fun get(vksAccount: VksAccount): ParticipantState?
    fun getAll(): Map<ParticipantId, ParticipantState>
    fun build(from: ConversationParticipant): ParticipantState

    fun set(participants: Map<ParticipantId, ParticipantState>)
    fun update(value: ParticipantState)
    fun remove(participantId: ParticipantId)
    fun removeAll()
    var debugCards: Int
    fun forceUpdate()
}
