/*
 * Gives each VideoCall.StateListener callback it overrides an empty body. An instance can then be
 * passed wherever a listener is required, and it discards all call, participant, invite and
 * recording notifications.
 */
package ellevio.mango.vkcalls.classes

import ellevio.mango.vkcalls.ParticipantState
import ellevio.mango.vkcalls.VideoCall
import ellevio.mango.vkcalls.VksAccount
import ellevio.utils.TransitiveBoolean

class NoopVideoCallStateListener : VideoCall.StateListener {
    override fun onRemoveAllParticipants() {
    }

    override fun onAllParticipantsChanged() {
    }

    override fun onCallConnected() {
    }

    /**
     * The finishException is neither logged nor rethrown here, so it is lost unless another
     * listener handles it.
     */
    override fun onCallEnded(finishException: Throwable?) {
    }

    override fun onInvite(participant: ParticipantState, invitedTime: Long) {
    }

    override fun onInviteTimeout(participant: ParticipantState) {
    }

    override fun onMyParticipantChanged() {
    }

    override fun onParticipantChanged(old: ParticipantState?, state: ParticipantState?) {
    }

    override fun onCallDisconnected() {
    }

    override fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?) {
    }
}
