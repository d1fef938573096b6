/*
 * Serializable pair of nullable id and name; both keys must be present when decoding, though
 * either may be null.
 */
package ellevio.api

import kotlinx.serialization.Serializable

@Serializable
class JsonProductIdFeature(
        val id: Long?,
        val name: String?
)
