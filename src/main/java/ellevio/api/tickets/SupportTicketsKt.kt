/*
 * Helper extensions that map between ticket ids and account strings, recognise bug-report
 * attachments by file name, derive a ticket's latest activity time and convert between the full
 * and short ticket models.
 */
@file:JvmName("SupportTicketsKt")

package ellevio.api.tickets

import kotlin.math.max
import ellevio.utils.contains
import ellevio.utils.md5

val TICKET_ATTACHMENT_BUGREPORT_FILENAME = "4AA8823B-BA69-4C94-8E19-D25A3DA37307.logs.zip"

fun accountFromTicketId(ticketId: String): String = "support-tickets@$ticketId"
/**
 * Returns null when the prefix is absent, because removePrefix then returns the string unchanged;
 * for example "support-tickets@42" gives "42", but "42" gives null.
 */
fun ticketIdFromAccount(ticketAccount: String): String? = ticketAccount.removePrefix("support-tickets@").takeIf { it != ticketAccount }

val TicketAttachment.cachedUid: String
    get() = fileId.md5()

fun TicketComment.isBugReport(): Boolean = attachments?.contains { ta -> ta.filename == TICKET_ATTACHMENT_BUGREPORT_FILENAME } == true

val Ticket.updatedDate: Long
    get() {
        // With comments at 5 and 9 and closeDate 12, the result is 12; with no comments,
        // createdDate is compared with closeDate instead.
        val maxCommentDate = comments?.maxOfOrNull { c -> c.createdDate } ?: createdDate
        return max(maxCommentDate, closeDate)
    }

val TicketStatus.isNewTicket: Boolean
    get() =
        when (this) {
            TicketStatus.New -> true
            else -> false
        }

val TicketStatus?.isActiveTicket: Boolean
    get() =
        when (this) {
            TicketStatus.Closed, TicketStatus.Cancelled -> false
            else -> true
        }

/**
 * Fields the short form lacks are filled with empty strings, zero or null.
 */
fun TicketShort.toTicket(): Ticket =
    Ticket(
        ticketId = ticketId,
        createdDate = createdDate,
        closeDate = closeDate,
        category = category,
        account = "",
        serviceName = "",
        subject = subject,
        message = "",
        attachments = null,
        source = "",
        status = status,
        viewed = viewed,
        number = number,
        satisfactionLevel = 0,
        serviceOwner = "",
        satisfactionLevelComment = "",
        abonentId = null,
        comments = null,
    )

fun Ticket.toTicketShort(): TicketShort =
    TicketShort(
        ticketId = ticketId,
        createdDate = createdDate,
        updatedDateOrZero = updatedDate,
        closeDate = closeDate,
        category = category,
        subject = subject,
        status = status,
        viewed = viewed,
        number = number,
    )
