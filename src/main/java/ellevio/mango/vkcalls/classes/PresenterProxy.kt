/*
 * Wraps a VideoCall.StateListener that is looked up through the presenter function on every
 * callback, and batches per-participant changes before forwarding them on the UI handler.
 * onParticipantChanged keeps one pending event per participant id and posts a flush for 300 ms
 * later. processUpdates then sends the batch to the current listener. The bulk events discard the
 * pending batch first, and the other callbacks are forwarded at once.
 */
package ellevio.mango.vkcalls.classes

import ru.ok.android.externcalls.sdk.id.ParticipantId
import ellevio.mango.vkcalls.ParticipantState
import ellevio.mango.vkcalls.VideoCall
import ellevio.mango.vkcalls.VksAccount
import ellevio.utils.TransitiveBoolean
import ellevio.utils.uiHandler

class PresenterProxy(private val presenter: () -> VideoCall.StateListener) : VideoCall.StateListener {
    /**
     * Holds one participant's pending change: old is the state before the first buffered change,
     * and new is the latest one.
     */
    private data class Event(val old: ParticipantState?, val new: ParticipantState?)

    private val updateEvents = mutableMapOf<ParticipantId, Event>()

    private fun processUpdates() {
        /**
         * Each change posts the task again without cancelling, so this removes the extra postings
         * once the first one fires.
         */
        uiHandler.removeCallbacks(processUpdatesTask)

        val listener = presenter.invoke()
        /**
         * The events are copied and the map is cleared before dispatch. A change that arrives
         * while the listener runs is therefore kept for the next flush.
         */
        updateEvents.values.toList().also {
            updateEvents.clear()
        }.forEach {
            listener.onParticipantChanged(it.old, it.new)
        }
    }

    private fun clearUpdates() {
        uiHandler.removeCallbacks(processUpdatesTask)
        updateEvents.clear()
    }

    private val processUpdatesTask = Runnable {
        processUpdates()
    }

    override fun onParticipantChanged(old: ParticipantState?, state: ParticipantState?) {
        if (old == null && state == null) {
            return
        }

        // The id comes from the new state, or from old when the participant is gone (state is
        // null). Because the case where both are null returned above, old is non-null here.
        val id = (state?.id ?: old!!.id)
        val event = updateEvents[id]
        (event?.copy(new = state) ?: Event(old, state)).also {
            updateEvents[id] = it
        }

        // The first posting runs 300 ms after the first buffered change, and later changes in that
        // window are delivered with it.
        uiHandler.postDelayed(processUpdatesTask, 300)
    }

    override fun onAllParticipantsChanged() {
        // Pending per-participant events are dropped instead of being delivered after the
        // full-list notification.
        clearUpdates()
        presenter.invoke().onAllParticipantsChanged()
    }

    override fun onRemoveAllParticipants() {
        clearUpdates()
        presenter.invoke().onRemoveAllParticipants()
    }

    override fun onCallEnded(finishException: Throwable?) {
        clearUpdates()
        presenter.invoke().onCallEnded(finishException)
    }

    override fun onMyParticipantChanged() {
        presenter.invoke().onMyParticipantChanged()
    }

    override fun onCallConnected() {
        presenter.invoke().onCallConnected()
    }

    override fun onCallDisconnected() {
        presenter.invoke().onCallDisconnected()
    }

    override fun onInviteTimeout(participant: ParticipantState) {
        presenter.invoke().onInviteTimeout(participant)
    }

    override fun onInvite(participant: ParticipantState, invitedTime: Long) {
        presenter.invoke().onInvite(participant, invitedTime)
    }

    override fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?) {
        presenter.invoke().onRecordStateChange(prevState, state, by)
    }
}
