/*
 * Shared helpers for the ticket chat: an ordering by time and then id, zero-padded placeholder
 * ids, conversion of ticket HTML to plain text, mapping of server comments to chat messages, and
 * the group-to-category menu used by new tickets and saved-ticket replay.
 */
@file:JvmName("SupportTicketMessagesAdapterKt")

package com.pelmebex.talker.tickets

import androidx.core.text.HtmlCompat
import ellevio.api.myAccountAbonentId
import ellevio.api.tickets.TicketCategory
import ellevio.api.tickets.TicketComment
import ellevio.api.tickets.isBugReport

/**
 * Ties on time fall back to string order of the ids.
 */
internal val sortTicketMessageByTime = Comparator<TicketMessage> { m1, m2 ->
    when {
        m1.timestamp < m2.timestamp -> -1
        m1.timestamp > m2.timestamp -> +1
        else -> m1.id.compareTo(m2.id)
    }
}

/**
 * Eight-digit padding makes string order match numeric order, so pseudo-00000002 sorts before
 * pseudo-00000010.
 */
internal fun pseudoId(n: Int): String = "pseudo-${String.format("%08d", n)}"

/**
 * Newlines become <br/> before HTML parsing so they survive it. The text is rebuilt only if three
 * newlines in a row remain; the rebuild keeps at most two per run and drops tabs, so a\n\n\n\nb
 * becomes a\n\nb.
 */
internal fun stringFromTicketText(text: String) =
    HtmlCompat
        .fromHtml(text.replace("\n", "<br/>"),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        .toString().let {
            if (!it.contains("\n\n\n")) {
                return@let it
            }
            buildString {
                var newlines = 0
                it.forEach { ch ->
                    if (ch == '\n') {
                        if (++newlines <= 2) {
                            append(ch)
                        }
                    } else if (ch != '\t') {
                        newlines = 0
                        append(ch)
                    }
                }
            }
        }

/**
 * A comment is incoming unless its creator's member id equals myAccountAbonentId; only outgoing
 * bug reports become Bugreport messages, which carry no attachments.
 */
internal fun TicketComment.toTicketMessage(): TicketMessage =
    (createdBy?.memberId == myAccountAbonentId).not().let { incoming ->
        if (this.isBugReport() && !incoming) {
            TicketMessage.Bugreport(stringFromTicketText(this.message), this.commentId,
                this.createdDate * 1000L, incoming,
                this.deliveryState)
        } else {
            TicketMessage.Comment(stringFromTicketText(this.message),
                this.attachments, this.commentId, this.createdDate * 1000L,
                incoming, this.deliveryState)
        }
    }

/**
 * Each pair is a group title with its categories; a group's list index is its action id at step 1.
 */
val supportTicketNewMenu = listOf(
    "Управление услугами" to listOf(
        TicketCategory.ServiceOnOff,
        TicketCategory.ServiceSettings,
        TicketCategory.AccountHelp,
        TicketCategory.ServiceMisc,
    ),
    "Документы и оплата" to listOf(
        TicketCategory.ReportCopies,
        TicketCategory.ContractQuestion,
        TicketCategory.PaymentTariffs,
    ),
    "Техническая поддержка" to listOf(
        TicketCategory.HardwareSettings,
        TicketCategory.ExternalIntegration,
        TicketCategory.CallIssues,
        TicketCategory.CallQuality,
        TicketCategory.CallTracking,
        TicketCategory.TechMisc,
        TicketCategory.FeatureRequest,
        TicketCategory.SupportFeedback,
    ),
)
