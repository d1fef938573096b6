/*
 * Internal hooks for applying ticket update events, initialization and the HTTP queue of ticket
 * actions.
 */
package ellevio.api.tickets

import ellevio.api.Events
import ellevio.http.HttpQueue

interface SupportTicketsApi {
    fun handleSupportTicketUpdate(event: Events.SupportTicketUpdated)
    fun ensureInitialized()
    val actionsQueue: HttpQueue
}
