/*
 * An internal serializable wrapper around an optional comment payload, null by default.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
internal class CommentPayload(
    val comment: TextMessage.Payload? = null
)
