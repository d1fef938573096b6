/*
 * Declares the contract for support tickets: state flows expose the ticket list, a summary and
 * comments still being sent, grouped by ticket id. Operations create tickets, add, cancel or
 * resend comments, attach logs and mark tickets viewed. The comment and viewed operations return a
 * Job, so callers can await or cancel that work.
 */
package ellevio.api.tickets

import android.net.Uri
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import ellevio.http.HttpFileDownload
import ellevio.utils.Result

interface SupportTickets {

    val fileDownload: HttpFileDownload

    val initialized: Boolean
    val summary: StateFlow<SupportTicketsSummary?>

    val tickets: StateFlow<Result<List<TicketShort>>?>
    suspend fun create(category: TicketCategory, message: String?, attachment: Uri?): String?

    fun ticket(ticketId: String): Flow<Ticket?>
    fun refreshTickets()
    fun shortTicket(ticketId: String): TicketShort?

    val sendingComments: StateFlow<Map<String, List<TicketComment>>>
    fun addComment(ticketId: String, message: String?, attachment: Uri?): Job
    fun addLogsComment(ticketId: String): Job
    fun cancelComment(ticketId: String, commentId: String): Job
    fun resendComment(ticketId: String, commentId: String): Job

    fun setViewed(ticketId: String): Job
}
