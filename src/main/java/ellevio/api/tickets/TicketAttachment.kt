/*
 * Serializable attachment metadata; fileId also feeds the md5-based cache key.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable

@Serializable
class TicketAttachment(
    val fileId: String,
    val type: String,
    val filename: String,
    val sourceUrl: String?,
    val size: Long,
)
