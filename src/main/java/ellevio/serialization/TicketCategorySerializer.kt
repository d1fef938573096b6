/*
 * Deserializes TicketCategory through the shared enum fallback base, passing every constant.
 */
package ellevio.serialization

import ellevio.api.tickets.TicketCategory

object TicketCategorySerializer : EnumWithFallbackDeserializerBase<TicketCategory>(TicketCategory.values())
