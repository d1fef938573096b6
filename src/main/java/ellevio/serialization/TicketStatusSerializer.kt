/*
 * Deserializes TicketStatus through the shared enum fallback base, passing every constant.
 */
package ellevio.serialization

import ellevio.api.tickets.TicketStatus

object TicketStatusSerializer : EnumWithFallbackDeserializerBase<TicketStatus>(TicketStatus.values())
