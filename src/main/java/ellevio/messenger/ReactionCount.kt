/*
 * Serializable reaction tally; isMy is nullable and may be null.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class ReactionCount(val reaction: String, val count: Int, val isMy: Boolean?)
