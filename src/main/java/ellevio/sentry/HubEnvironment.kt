/*
 * Serializable value holder grouping abonentId, productId, sip and apiConfig fields together.
 */
package ellevio.sentry

import kotlinx.serialization.Serializable

@Serializable
data class HubEnvironment(
    val abonentId: Long,
    val productId: String,
    val sip: String,
    val apiConfig: String
)
