/*
 * Builds ParticipantToast tags from participant state and adds, updates or removes them on a
 * ToastStackView, matching toasts by account and event resource id.
 */
package com.pelmebex.talker.main.details.videocalls

import com.pelmebex.talker.R
import ellevio.mango.vkcalls.ParticipantState

object ParticipantToasts {
    fun updateToast(toasts: ToastStackView, noticeId: Int, participant: ParticipantState) {
        val newToast = ParticipantToast(noticeId, participant.account, participant.name, participant.avatarUri)
        // Only an existing toast with the same account and event is retagged, after 200 ms; if
        // none matches, nothing happens.
        toasts.delayedUpdateToast(newToast, 200) {
            it is ParticipantToast && participant.account == it.account && noticeId == it.eventResId
        }
    }

    fun showToast(toasts: ToastStackView, noticeId: Int, participant: ParticipantState, persistent: Boolean = false) {
        val newToast = ParticipantToast(noticeId, participant.account, participant.name, participant.avatarUri)
        toasts.addToast(newToast, persistent)
    }

    private fun removeToasts(toasts: ToastStackView, participant: ParticipantState, noticeEvents: IntArray) {
        toasts.removeToast {
            it is ParticipantToast && it.account == participant.account && noticeEvents.contains(it.eventResId)
        }
    }

    /**
     * Removes both the invited and the unreachable notices for this participant.
     */
    fun dismissInviteToast(toasts: ToastStackView, participant: ParticipantState) {
        removeToasts(toasts, participant, intArrayOf(R.string.videocall_invited_notice, R.string.videocall_unreachable_notice))
    }
}
