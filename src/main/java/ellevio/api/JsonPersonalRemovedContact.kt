/*
 * Serializable model for a removed contact, with two optional identifiers that both default to
 * null.
 */
package ellevio.api

import kotlinx.serialization.Serializable

@Serializable
class JsonPersonalRemovedContact(
    val id: String? = null,
    val localId: String? = null
)
