/*
 * Maps an SDK conversation participant to a role with a numeric level.
 */
package ellevio.mango.vkcalls

import ru.ok.android.externcalls.sdk.ConversationParticipant

enum class ParticipantRole(val level: Int) {
    CREATOR(0), ADMIN(1), OTHER(2);

    companion object {
        /**
         * The creator check runs first, so a participant flagged as both creator and admin becomes
         * CREATOR.
         */
        fun build(participant: ConversationParticipant): ParticipantRole =
            if (participant.isCreator) CREATOR
            else if (participant.isAdmin) ADMIN
            else OTHER
    }
}
