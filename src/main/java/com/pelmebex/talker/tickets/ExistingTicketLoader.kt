/*
 * Runs two collectors in the caller's coroutine scope to keep the chat fragment showing one
 * ticket. The first stores each emitted ticket, clears loading and redraws. The second redraws the
 * stored ticket whenever the sending-comments flow emits.
 */
package com.pelmebex.talker.tickets

import com.pelmebex.talker.R
import com.pelmebex.talker.main.MasterDetailsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import ellevio.ui.dialogs.ServiceAlertDialog

internal class ExistingTicketLoader(
    private val fragment: SupportTicketChatFragment,
    private val ticketId: String,
) {
    fun CoroutineScope.load() {
        launch {
            fragment.tickets.ticket(ticketId).catch {
                // A detached fragment has no activity, so the error is dropped without closing
                // details or showing an alert.
                val activity = fragment.activity ?: return@catch
                (fragment.activity as? MasterDetailsActivity)?.closeDetails()
                ServiceAlertDialog.show(activity, R.string.error_service_unavailable_try_again_later)
            }.collect {
                fragment.loading = false
                fragment.ticket = it
                fragment.updateToTicket(it, true)
            }
        }
        launch {
            fragment.tickets.sendingComments.collect {
                fragment.updateToTicket(fragment.ticket, false)
            }
        }
    }
}
