/*
 * Serializable pairing of a reaction string with an array of account strings.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class Reaction(val reaction: String, val accounts: Array<String>)
